/*
 * Holds the visibility and state this client wants for one command bar button, and turns them into
 * a Bundle message for the bar. The builder sets fields, merge folds a later request into an
 * earlier one, and createButtonMessage writes only the fields that were set, so the bar can tell
 * an unset flag from false.
 */
package com.norletor.commoncommandbar.buttons;

import android.os.Bundle;
import android.os.Message;

import com.norletor.commoncommandbar.buttons.enums.ButtonState;
import com.norletor.commoncommandbar.buttons.enums.ButtonsLockState;
import com.norletor.commoncommandbar.ipc.IPCValues;

/**
 * What this client asked of one command bar button; unset fields are null.
 */
public class ButtonInfo {
    public static class ButtonInfoBuilder {
        private ButtonInfo buttonInfo;

        /**
         * build returns this same instance, so with calls made after build still change the built
         * object.
         */
        public ButtonInfoBuilder(String buttonId) {
            buttonInfo = new ButtonInfo(buttonId);
        }

        public ButtonInfoBuilder withVisible(boolean visible) {
            buttonInfo.visible = visible;
            return this;
        }

        public ButtonInfoBuilder withState(ButtonState state) {
            buttonInfo.state = state;
            return this;
        }

        public ButtonInfo build() {
            return buttonInfo;
        }
    }

    private String buttonId;
    private Boolean visible;
    private ButtonState state;

    private ButtonInfo(String buttonId) {
        this.buttonId = buttonId;
    }

    public String getButtonId() {
        return buttonId;
    }

    public Boolean getVisible() {
        return visible;
    }

    /**
     * Only fields set in other overwrite, and buttonId is kept: stored visible true and state
     * TOGGLED, merged with only visible false, give visible false and state TOGGLED.
     */
    public void merge(ButtonInfo other) {
        if (other.visible != null) {
            visible = other.visible;
        }

        if (other.state != null) {
            state = other.state;
        }
    }

    /**
     * The id, the package and the lock name always go into the Bundle; what is whichever message
     * code the caller passes.
     */
    public Message createButtonMessage(String packageName, int what, ButtonsLockState buttonsLockState) {
        Message message = Message.obtain();
        message.what = what;

        Bundle data = new Bundle();
        data.putString(IPCValues.BUNDLE_KEY_BUTTON_ID, buttonId);
        data.putString(IPCValues.BUNDLE_KEY_BUTTON_PACKAGE, packageName);
        data.putString(IPCValues.BUNDLE_KEY_BUTTONS_LOCK, buttonsLockState.name());

        if (visible != null) {
            data.putBoolean(IPCValues.BUNDLE_KEY_BUTTON_VISIBLE, visible);
        }

        if (state != null) {
            data.putString(IPCValues.BUNDLE_KEY_BUTTON_STATE, state.name());
        }

        message.setData(data);

        return message;
    }
}
