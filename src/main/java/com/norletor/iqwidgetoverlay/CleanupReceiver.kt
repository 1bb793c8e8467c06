/*
 * Handles the cleanup broadcast for the default user. Unless the clean_up_third_party_apps global
 * setting is 0, it tells WidgetOverlayService to clear all widgets and appends its own entry to a
 * log string passed along in the result extras. The companion registers and unregisters a receiver
 * instance at runtime with priority 10. Both the companion and onReceive do nothing for any user
 * handle other than 0.
 */
package com.norletor.iqwidgetoverlay

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.provider.Settings

import com.norletor.commonframework.SMARTUserHandle

import timber.log.Timber

/**
 * Key of the result-extras string that each receiver extends, building a chain of package entries.
 */
private const val RESULT_LOG_EXTRAS_KEY = "RESULT_LOG_EXTRAS_KEY"

class CleanupReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        val userId = SMARTUserHandle.getUserHandle()
        if (userId != 0) {
            Timber.d("Skipping cleanup on a non-default userId. Current userId: $userId")
            return
        }

        // Defaults to 1, so cleanup runs when the setting has never been written.
        val enabled = Settings.Global.getInt(
            /* cr = */ context.contentResolver,
            /* name = */ "clean_up_third_party_apps",
            /* def = */ 1
        ) != 0

        if (!enabled) {
            Timber.d("Skipping cleanup because it is disabled for third party apps")
            return
        }

        context.applicationContext.startService(
            Intent(
                context.applicationContext,
                WidgetOverlayService::class.java
            ).apply {
                action = ACTION_CLEANUP
            }
        )
        // getResultExtras(true) yields an empty Bundle when no earlier receiver has set one.
        val prevResult = getResultExtras(true).getString(RESULT_LOG_EXTRAS_KEY)
        val packageName =
            "${context.applicationContext.packageName} receiver (resultCode: ${Activity.RESULT_OK}) -> "
        val extras = Bundle().apply {
            // For example, a previous value "a receiver -> " becomes "a receiver -> " followed by
            // this package name and " receiver (resultCode: -1) -> ", since Activity.RESULT_OK is
            // -1.
            putString(RESULT_LOG_EXTRAS_KEY, prevResult + packageName)
        }

        setResult(
            Activity.RESULT_OK,
            null,
            extras
        )
    }

    companion object {

        const val ACTION_CLEANUP = "com.norletor.kappiq.ui.cleunupui.CLEANUP"

        private const val TAG = "WidgetOverlay_CleanupReceiver"

        fun registerCleanupReceiverForDefaultUser(context: Context, cleanupReceiver: CleanupReceiver) {
            val userId = SMARTUserHandle.getUserHandle()
            if (userId != 0) {
                Timber.d("Do not register Clean Up receiver for non-default user")
                return
            }

            context.registerReceiver(
                /* receiver = */ cleanupReceiver,
                /* filter = */ IntentFilter().apply {
                    addAction(ACTION_CLEANUP)
                    // Priority orders this receiver among others handling the same ordered
                    // broadcast; higher values receive it first.
                    priority = 10
                }
            )
        }

        fun unregisterCleanupReceiverForDefaultUser(context: Context,
                                                    cleanupReceiver: CleanupReceiver
        ) {
            val userId = SMARTUserHandle.getUserHandle()
            if (userId != 0) {
                Timber.d("Do not unregister Clean Up receiver for non-default user")
                return
            }

            context.unregisterReceiver(cleanupReceiver)
        }
    }
}
