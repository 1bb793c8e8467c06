/*
 * Wraps a theme name and builds the SET_THEME message that carries it. Equality and hash code
 * depend only on the name, so two ThemeInfo objects with the same name compare equal.
 */
package com.norletor.commoncommandbar.themes;

import android.os.Bundle;
import android.os.Message;

import com.norletor.commoncommandbar.ipc.IPCValues;

import java.util.Objects;

/**
 * A command bar theme, compared by its name.
 */
public class ThemeInfo {
    public static class ThemeInfoBuilder {
        private String themeName;

        public ThemeInfoBuilder(String themeName) {
            this.themeName = themeName;
        }

        /**
         * Each build call creates a new object.
         */
        public ThemeInfo build() {
            return new ThemeInfo(themeName);
        }
    }

    private String themeName;

    private ThemeInfo(String themeName) {
        this.themeName = themeName;
    }

    public Message createThemeMessage() {
        Message message = Message.obtain();
        message.what = IPCValues.SET_THEME;

        Bundle data = new Bundle();
        data.putString(IPCValues.BUNDLE_KEY_THEME, themeName);
        message.setData(data);

        return message;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass is used rather than instanceof, so a subclass never equals a ThemeInfo;
        // Objects.equals makes two null names equal.
        if (o == null || getClass() != o.getClass()) return false;

        return Objects.equals(themeName, ((ThemeInfo) o).themeName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(themeName);
    }
}
