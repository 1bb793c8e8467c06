/*
 * Reads the usage-sharing flag on each call, with a default chosen by the caller.
 */
package com.norletor.commonframework.provider;

import android.content.Context;
import android.provider.Settings;

/**
 * The display's advanced settings, read from the global settings table.
 */
public final class AdvancedSettings {
    /**
     * Global setting: 1 when the user agreed to share usage data, 0 when not.
     */
    public static final String SHARE_DATA_USAGE = "share_data_usage";

    private AdvancedSettings() {
    }

    /**
     * Gives defaultValue while the setting is absent.
     */
    public static boolean isShareDataUsageEnabled(Context context, boolean defaultValue) {
        // defaultValue becomes 1 or 0 for an absent setting; any nonzero value counts as enabled.
        return Settings.Global.getInt(context.getContentResolver(), SHARE_DATA_USAGE, defaultValue ? 1 : 0) != 0;
    }
}
