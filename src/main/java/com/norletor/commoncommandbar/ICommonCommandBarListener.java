/*
 * Callback the command bar client invokes with each button change event.
 */
package com.norletor.commoncommandbar;

import com.norletor.commoncommandbar.buttons.ButtonChangeEvent;

/**
 * Listener for button changes reported by the command bar.
 */
public interface ICommonCommandBarListener {
    void onButtonStateChanged(ButtonChangeEvent buttonChangeEvent);
}
