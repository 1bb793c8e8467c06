/*
 * Two button states, sent and parsed back by their enum names.
 */
package com.norletor.commoncommandbar.buttons.enums;

/**
 * State of a command bar button; sent by name in button messages.
 */
public enum ButtonState {
    BUTTON_STATE_NORMAL,
    BUTTON_STATE_TOGGLED
}
