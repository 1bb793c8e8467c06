/*
 * Both lists hold only "button_widget_panel", so that id counts as a standard button and also as a
 * global one, and getMessengerForButton routes it to the global buttons messenger.
 */
package com.norletor.commoncommandbar.buttons;

import java.util.Arrays;
import java.util.List;

/**
 * Known button ids: standard buttons may be added by id, global buttons go through the bar's
 * global buttons messenger and their events reach the persistent buttons listener.
 */
public class ButtonValues {
    public static final List<String> standartButtons = Arrays.asList("button_widget_panel");

    public static final List<String> globalButtons = Arrays.asList("button_widget_panel");
}
