/*
 * Extension functions on Context that hand off to other installed apps: one opens Wi-Fi settings
 * through a settings package's launch intent, the other starts a sign-in activity by explicit
 * component.
 */
package com.norletor.commondynamiccontentlib.utils

import android.content.ComponentName
import android.content.Context
import android.content.Intent

public fun Context.startWifiSettings() {
    // If that package is not installed, the launch intent is null and nothing starts.
    this.packageManager
        .getLaunchIntentForPackage("com.norletor.commonsettings")
        ?.apply {
            action = "android.settings.WIFI_SETTINGS"
            addCategory("com.norletor.category.SETTINGS")
            startActivity(this)
        }
}

public fun Context.startSignIn() {
    startActivity(
        Intent(Intent.ACTION_MAIN).apply {
            component = ComponentName(
                "com.norletor.smartsignin",
                "com.norletor.smartsignin.activity.MainActivity"
            )
            // A new task is required when starting from a non-Activity context such as the
            // application context.
            flags = flags or Intent.FLAG_ACTIVITY_NEW_TASK
        }
    )
}
