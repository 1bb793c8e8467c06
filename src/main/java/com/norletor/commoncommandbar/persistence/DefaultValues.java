/*
 * Works out the command bar defaults for one Context. The behavior and theme come from manifest
 * meta-data, with activity entries taking precedence over application entries. Whether minimizing
 * is allowed comes from a global system setting. The constructor reads the setting before
 * resolving behavior, because readBehavior turns MINIMIZE into SHIFT when minimizing is not
 * allowed. isVisible and isMinimizable derive both flags from the resolved behavior.
 */
package com.norletor.commoncommandbar.persistence;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.norletor.commoncommandbar.ipc.IPCValues.BehaviorManifestValues;
import com.norletor.commoncommandbar.themes.ThemeValues;

import java.util.Locale;

public class DefaultValues {
    private boolean minimizeSupported;
    private BehaviorManifestValues behavior;
    private String theme;

    public DefaultValues(Context context) {
        Bundle appBundle = getAppMetaData(context);
        Bundle activityBundle = getActivityMetaData(context);

        // Must run before readBehavior, which reads this field; if the order were swapped, the
        // field would still be false and MINIMIZE would always become SHIFT.
        this.minimizeSupported = readMinimizeSupportedSetting(context);

        this.behavior = readBehavior(appBundle, activityBundle);
        this.theme = readTheme(appBundle, activityBundle);

        Log.d("DefaultValues", "Defaults: behavior = " + this.behavior.name()
                + " theme = " + this.theme);
    }

    public String getTheme() {
        return this.theme;
    }

    /**
     * Example: SHIFT gives visible true and minimizable false, while MINIMIZE gives visible false
     * and minimizable true.
     */
    public boolean isVisible() {
        return !behavior.equals(BehaviorManifestValues.HIDE) &&
                !behavior.equals(BehaviorManifestValues.MINIMIZE);
    }

    public boolean isMinimizable() {
        return this.behavior.equals(BehaviorManifestValues.MINIMIZE);
    }

    private Bundle getAppMetaData(Context context){
        Bundle appBundle = null;
        try {
            appBundle = context.getPackageManager().getApplicationInfo(
                    context.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("DefaultValues", e.toString());
        }

        return appBundle;
    }

    private Bundle getActivityMetaData(Context context){
        Bundle activityBundle = null;
        // Only an Activity context has activity meta-data; any other context returns null and
        // relies on the application bundle.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;

            try {
                activityBundle = activity.getPackageManager()
                        .getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA).metaData;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("DefaultValues", e.toString());
            }
        }

        return activityBundle;
    }

    private String getMetaDataValue(Bundle appBundle, Bundle activityBundle, String key){
        // An activity entry wins even if the application also defines the key; a non-string value
        // under the key comes back from getString as null, which callers treat as unset.
        if (activityBundle != null && activityBundle.containsKey(key)){
            return activityBundle.getString(key);
        } else if (appBundle != null && appBundle.containsKey(key)){
            return appBundle.getString(key);
        }

        return null;
    }

    private BehaviorManifestValues readBehavior(Bundle appBundle, Bundle activityBundle){
        // MINIMIZE is used when the key is absent or empty, or when valueOf rejects the text. For
        // example, "hide" is uppercased to HIDE and accepted, while an unknown word throws
        // IllegalArgumentException, is logged, and leaves MINIMIZE.
        BehaviorManifestValues result = BehaviorManifestValues.MINIMIZE;

        try {
            String s = getMetaDataValue(appBundle, activityBundle, "com.norletor.commoncommandbar.behavior");

            if (!TextUtils.isEmpty(s)) {
                // Locale.ENGLISH keeps the uppercase conversion independent of the device locale,
                // so enum names still match.
                result = BehaviorManifestValues.valueOf(s.toUpperCase(Locale.ENGLISH));
            }
        } catch (IllegalArgumentException e) {
            Log.e("DefaultValues", e.toString());
        } catch (NullPointerException e) {
            Log.e("DefaultValues", e.toString());
        }

        // fall back to SHIFT when the system setting does not allow minimize
        if (!minimizeSupported && BehaviorManifestValues.MINIMIZE.equals(result)) {
            result = BehaviorManifestValues.SHIFT;
        }

        return result;
    }

    private String readTheme(Bundle appBundle, Bundle activityBundle){
        // Manifest values are uppercased and looked up in standartThemesFromManifest; names not in
        // that map keep "CCBThemeDark".
        String result = "CCBThemeDark";

        try {
            String s = getMetaDataValue(appBundle, activityBundle, "com.norletor.commoncommandbar.theme");

            if (!TextUtils.isEmpty(s)) {
                String str = s.toUpperCase(Locale.ENGLISH);

                if (ThemeValues.standartThemesFromManifest.containsKey(str)) {
                    result = ThemeValues.standartThemesFromManifest.get(str);
                }
            }
        } catch (IllegalArgumentException e) {
            Log.e("DefaultValues", e.toString());
        } catch (NullPointerException e) {
            Log.e("DefaultValues", e.toString());
        }

        return result;
    }

    private boolean readMinimizeSupportedSetting(Context context) {
        // A missing setting reads as 0, so minimizing counts as unsupported unless the setting is
        // non-zero.
        int CCBMinimizeSetting = Settings.Global.getInt(
                context.getApplicationContext().getContentResolver(), "Command Bar minimize for external apps",
                0);

        return CCBMinimizeSetting != 0;
    }
}
