/*
 * Forwards Timber log calls to Crashlytics as lines such as "E/WidgetOverlay: message", using a
 * one-letter priority and "WidgetOverlay" when no tag is given. Any attached throwable is recorded
 * as an exception.
 */
package com.norletor.iqwidgetoverlay

import android.util.Log

import com.google.firebase.crashlytics.FirebaseCrashlytics

import timber.log.Timber

class CrashlyticsTree(private val crashlytics: FirebaseCrashlytics) : Timber.Tree() {
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        val finalTag = tag ?: "WidgetOverlay"
        val priorityString = when (priority) {
            Log.VERBOSE -> "V"
            Log.DEBUG -> "D"
            Log.INFO -> "I"
            Log.WARN -> "W"
            Log.ERROR -> "E"
            Log.ASSERT -> "A"
            else -> "V"
        }
        crashlytics.log("$priorityString/$finalTag: $message")
        // The throwable is reported separately from the message line, as its own exception record.
        t?.let { crashlytics.recordException(it) }
    }

}
