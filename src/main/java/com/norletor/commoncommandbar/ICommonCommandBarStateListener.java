/*
 * Reports whether the command bar is visible and how wide it is.
 */
package com.norletor.commoncommandbar;

/**
 * Deprecated listener for the command bar's visibility and width.
 */
public interface ICommonCommandBarStateListener {
    void onCommonCommandBarStateChange(boolean visible, float width);
}
