/*
 * Reports whether the device's development settings flag is positive. An unset flag reads as 0,
 * which gives false.
 */
package com.norletor.commondynamiccontentshared.utils

import android.content.ContentResolver
import android.provider.Settings

fun isDeveloperOrTester(contentResolver: ContentResolver): Boolean {
    return Settings.Secure.getInt(
        /* cr = */ contentResolver,
        /* name = */ Settings.Global.DEVELOPMENT_SETTINGS_ENABLED,
        /* def = */ 0
    ) > 0
}
