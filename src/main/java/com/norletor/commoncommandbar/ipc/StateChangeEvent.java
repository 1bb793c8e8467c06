/*
 * Holds a command bar state change (visibility, minimizable flag and bar width) parsed from a code
 * 204 Message. parseStateChangeMessage reads each optional bundle key into a builder, and build
 * wraps the builder's holder in a new event. Keys that are absent keep the Java defaults: false,
 * false and 0.0.
 */
package com.norletor.commoncommandbar.ipc;

import android.os.Bundle;
import android.os.Message;

public class StateChangeEvent {
    public static class StateChangeEventBuilder {
        /**
         * Each event this builder builds shares this holder, so with calls made after build also
         * change events that were already built.
         */
        StateChangeEventHolder holder = new StateChangeEventHolder();

        public StateChangeEventBuilder withVisibility(boolean value){
            holder.isVisible = value;
            return this;
        }

        public StateChangeEventBuilder withMinimizable(boolean value){
            holder.isMinimizable = value;
            return this;
        }

        public StateChangeEventBuilder withWidth(float width){
            holder.barWidth = width;
            return this;
        }

        public StateChangeEvent build(){
            StateChangeEvent stateChangeEvent = new StateChangeEvent();
            stateChangeEvent.stateChangeEventHolder = holder;

            return stateChangeEvent;
        }
    }

    /**
     * Private construction means events come only from the builder, so stateChangeEventHolder is
     * always set before any getter runs.
     */
    private StateChangeEvent(){ }

    private StateChangeEventHolder stateChangeEventHolder;

    private static class StateChangeEventHolder {
        boolean isVisible;
        /**
         * isMinimizable has no getter and is only readable through toString.
         */
        boolean isMinimizable;
        float barWidth;

        @Override
        public String toString() {
            return "StateChangeEvent{" +
                    "isVisible = " + isVisible +
                    ", isMinimizable = " + isMinimizable +
                    ", barWidth = " + barWidth +
                    '}';
        }
    }

    public boolean getVisible(){
        return stateChangeEventHolder.isVisible;
    }

    public float getWidth(){
        return stateChangeEventHolder.barWidth;
    }

    public static StateChangeEvent parseStateChangeMessage(Message message){
        Bundle data = message.getData();

        // Any other code, or a missing bundle, yields null, which callers must check. For example,
        // a bundle holding only command_bar_width 120.5 gives visible false, minimizable false and
        // width 120.5.
        if (message.what == 204 && data != null) {
            StateChangeEventBuilder builder = new StateChangeEventBuilder();

            if (data.containsKey("command_bar_visible")) {
                builder.withVisibility(data.getBoolean("command_bar_visible"));
            }

            if (data.containsKey("command_bar_minimizable")) {
                builder.withMinimizable(data.getBoolean("command_bar_minimizable"));
            }

            if (data.containsKey("command_bar_width")) {
                builder.withWidth(data.getFloat("command_bar_width"));
            }

            return builder.build();
        }

        return null;
    }

    @Override
    public String toString() {
        return stateChangeEventHolder.toString();
    }
}
