/*
 * Listener for global button changes that arrive through the persistent path, and for the notice
 * that global buttons are unlocked.
 */
package com.norletor.commoncommandbar.ipc;

import com.norletor.commoncommandbar.buttons.ButtonChangeEvent;

/**
 * Persistent listener for global button events and the global buttons unlock (351).
 */
public interface IPersistentCommonCommandBarListener {
    void onButtonStateChanged(ButtonChangeEvent buttonChangeEvent);
    void onGlobalButtonsUnlock();
}
