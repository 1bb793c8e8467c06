/*
 * Only one lock state exists; its name goes into every button message.
 */
package com.norletor.commoncommandbar.buttons.enums;

/**
 * Lock state of the command bar buttons; sent by name.
 */
public enum ButtonsLockState {
    BUTTONS_LOCK_NONE
}
