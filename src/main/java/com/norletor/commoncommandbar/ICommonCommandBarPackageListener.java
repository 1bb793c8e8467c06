/*
 * Callback given the package name that the command bar reports as active.
 */
package com.norletor.commoncommandbar;

/**
 * Listener for the package the command bar reports as active.
 */
public interface ICommonCommandBarPackageListener {
    void onActivePackageChanged(String packageName);
}
