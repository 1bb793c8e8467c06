/*
 * Reads a named beta flag from global settings on every call.
 */
package com.norletor.commonframework.beta;

import android.content.Context;
import android.provider.Settings;

/**
 * Beta features are switched on per name in the global settings table.
 */
public final class BetaFeatureHelper {
    /**
     * Prefix of each feature's global setting, e.g. "beta_feature_overlay_widgets"; 1 is on,
     * absent counts as off.
     */
    public static final String SETTING_PREFIX = "beta_feature_";

    private BetaFeatureHelper() {
    }

    public static boolean isFeatureEnabled(Context context, String featureName) {
        // "overlay_widgets" reads "beta_feature_overlay_widgets"; any nonzero value counts as on,
        // not only 1.
        return Settings.Global.getInt(context.getContentResolver(), SETTING_PREFIX + featureName, 0) != 0;
    }
}
