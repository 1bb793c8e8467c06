/*
 * Reads the IQ mode flag on every call, so the result is always current; getIqModeUri gives the
 * URI to observe for changes.
 */
package com.norletor.commonframework;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

/**
 * The display's persistent mode settings, read from the global settings table.
 */
public class SMARTPersistenceSettings {
    /**
     * Global setting that is 1 while the display runs in IQ mode; absent counts as off.
     */
    public static final String IQ_MODE = "smart_iq_mode";

    private final Context context;

    public SMARTPersistenceSettings(Context context) {
        this.context = context;
    }

    public boolean isIqEnabled() {
        // Any nonzero value counts as on; an absent setting reads as 0.
        return Settings.Global.getInt(context.getContentResolver(), IQ_MODE, 0) != 0;
    }

    /**
     * The URI that changes whenever IQ mode is turned on or off.
     */
    public static Uri getIqModeUri() {
        return Settings.Global.getUriFor(IQ_MODE);
    }
}
