/*
 * An immutable set of key codes; copies are made on build and on read, so no caller can change a
 * built filter.
 */
package com.norletor.commonframework.input;

import java.util.Arrays;

/**
 * Which input events a SMARTInputReceiver is handed: the key events with these key codes.
 */
public final class InputEventFilter {
    private final int[] keyCodes;

    private InputEventFilter(int[] keyCodes) {
        this.keyCodes = keyCodes;
    }

    public int[] getKeyCodes() {
        // Returns a copy, so changing it leaves the filter as it was.
        return keyCodes.clone();
    }

    public static final class Builder {
        private int[] keyCodes = new int[0];

        public Builder addKeyCode(int keyCode) {
            // The array grows by one copy per added code; duplicates are kept.
            keyCodes = Arrays.copyOf(keyCodes, keyCodes.length + 1);
            keyCodes[keyCodes.length - 1] = keyCode;
            return this;
        }

        public InputEventFilter build() {
            return new InputEventFilter(keyCodes.clone());
        }
    }
}
