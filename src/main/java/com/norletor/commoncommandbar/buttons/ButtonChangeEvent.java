/*
 * Turns a message from the command bar into a button id and a button state. The constructor is
 * private, so parseButtonChangeMessage is the only way to build one; it reads both values from the
 * message's Bundle under the IPCValues keys.
 */
package com.norletor.commoncommandbar.buttons;

import android.os.Bundle;
import android.os.Message;

import com.norletor.commoncommandbar.buttons.enums.ButtonState;
import com.norletor.commoncommandbar.ipc.IPCValues;

/**
 * A button change reported by the command bar (message 302); the state is the button's state
 * before the change.
 */
public class ButtonChangeEvent {
    private String buttonId;
    private ButtonState state;

    private ButtonChangeEvent(String buttonId, ButtonState state) {
        this.buttonId = buttonId;
        this.state = state;
    }

    public String getButtonId() {
        return buttonId;
    }

    public ButtonState getState() {
        return state;
    }

    public static ButtonChangeEvent parseButtonChangeMessage(Message message) {
        Bundle data = message.getData();

        // Null when the what is not 302 or either key is missing; a state name that no ButtonState
        // has makes valueOf throw IllegalArgumentException.
        if (message.what == 302 && data.containsKey(IPCValues.BUNDLE_KEY_BUTTON_ID)
                && data.containsKey(IPCValues.BUNDLE_KEY_BUTTON_STATE)) {
            return new ButtonChangeEvent(data.getString(IPCValues.BUNDLE_KEY_BUTTON_ID),
                    ButtonState.valueOf(data.getString(IPCValues.BUNDLE_KEY_BUTTON_STATE)));
        }

        return null;
    }
}
