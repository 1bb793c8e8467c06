/*
 * Starts the widget overlay service when a broadcast arrives, but only after the setup wizard is
 * done and the overlay beta feature is on. If IQ mode is already enabled, the service starts at
 * once. Otherwise the receiver watches the IQ mode setting, starts the service on the first change
 * that finds it enabled, and then stops watching. The observer reads the context and settings
 * object that onReceive stores, so it does nothing until those are set.
 */
package com.norletor.iqwidgetoverlay

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.database.ContentObserver
import android.os.Handler
import android.provider.Settings
import android.util.Log

import com.norletor.commonframework.SMARTPersistenceSettings
import com.norletor.commonframework.SMARTUserHandle
import com.norletor.commonframework.beta.BetaFeatureHelper

/**
 * Ensures Widget Overlay Service is started. It may be started on BootComplete or if IQ mode has
 * just been enabled. This will not start overlay if Setup Wizard is not completed.
 */
class BootCompleteReceiver : BroadcastReceiver() {
    private companion object {
        const val USER_SETUP_COMPLETE = "user_setup_complete"
        const val COMPLETED = 1
        const val UNCOMPLETED = 0
        const val FEATURE_NAME = "overlay_widgets"
    }

    /**
     * Filled in by onReceive; the observer uses them later, outside the broadcast.
     */
    private var appContext : Context? = null
    private var smartPersistenceSettings: SMARTPersistenceSettings? = null

    private val noIqObserver : ContentObserver = object: ContentObserver(Handler()) {
        override fun onChange(selfChange: Boolean) {
            smartPersistenceSettings?.let {smartPersistenceSettings ->
                if (smartPersistenceSettings.isIqEnabled) {
                    appContext?.let { context ->
                        context.startService(Intent(appContext, WidgetOverlayService::class.java))
                        // Unregistering after the first start keeps later setting changes from
                        // starting the service again.
                        context.contentResolver.unregisterContentObserver(this)
                    }
                }
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        Log.d("BootComplete", "onReceive ${intent.action}")
        if (!isSetupWizardCompleted(context)) {
            return
        }

        if (!BetaFeatureHelper.isFeatureEnabled(context, FEATURE_NAME)) {
            return
        }

        appContext = context.applicationContext
        val configuration = SMARTPersistenceSettings(appContext!!)
        if (configuration.isIqEnabled) {
            appContext?.startService(Intent(appContext, WidgetOverlayService::class.java))
        } else {
            appContext?.contentResolver?.registerContentObserver(SMARTPersistenceSettings.getIqModeUri(), false, noIqObserver)
        }
        // Stored after the observer is registered; the observer skips any change it sees while
        // this is still null.
        smartPersistenceSettings = configuration
    }

    /**
     * Non-default users are always treated as having completed the setup wizard.
     */
    private fun isSetupWizardCompleted(context: Context): Boolean {
        if (!SMARTUserHandle.isDefaultUser()) {
            return true
        }

        val contentResolver = context.contentResolver

        // Treats the wizard as done only when the secure setting equals 1; an unset value reads as
        // 0.
        return Settings.Secure.getInt(
            contentResolver,
            USER_SETUP_COMPLETE,
            UNCOMPLETED
        ) == COMPLETED
    }
}
