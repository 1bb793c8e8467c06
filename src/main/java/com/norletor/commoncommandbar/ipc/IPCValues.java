/*
 * Constants that both ends of the Messenger link must agree on: the service component to bind, the
 * message what codes and the Bundle key strings. Changing any value here breaks talking to a bar
 * that still uses the old one.
 */
package com.norletor.commoncommandbar.ipc;

import android.content.ComponentName;

/**
 * Values shared by this client and the command bar: the bar's service, message codes and Bundle
 * keys, and the behaviors a manifest may ask for.
 */
public class IPCValues {
    public enum BehaviorManifestValues {
        HIDE,
        MINIMIZE,
        SHIFT
    }

    // the command bar's service that clients bind to
    public static final ComponentName COMMAND_BAR_SERVICE = new ComponentName(
            "com.norletor.commandbar", "com.norletor.commandbar.CommonCommandBarService");

    // client to bar: registration, replyTo is the client's messenger; the bar answers 100 and 120
    public static final int REGISTER_CLIENT = 101;
    // client to bar: theme, name under BUNDLE_KEY_THEME
    public static final int SET_THEME = 203;
    // client to bar: touch event, the MotionEvent in obj
    public static final int TOUCH_EVENT = 401;

    // button messages (301, 302, 303, 306)
    public static final String BUNDLE_KEY_BUTTON_ID = "button_id";
    /**
     * Holds a ButtonState name, which ButtonChangeEvent reads back with valueOf.
     */
    public static final String BUNDLE_KEY_BUTTON_STATE = "button_state";
    public static final String BUNDLE_KEY_BUTTON_VISIBLE = "button_visible";
    public static final String BUNDLE_KEY_BUTTON_PACKAGE = "button_package";
    /**
     * Holds a ButtonsLockState name.
     */
    public static final String BUNDLE_KEY_BUTTONS_LOCK = "command_bar_buttons_lock";

    /**
     * Holds a bar theme name such as "CCBThemeDark".
     */
    public static final String BUNDLE_KEY_THEME = "command_bar_theme";
}
