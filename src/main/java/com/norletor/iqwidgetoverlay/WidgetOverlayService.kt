/*
 * Hosts the overlay. Creating the service builds a Main and registers the cleanup receiver for the
 * default user, start commands with ACTION_CLEANUP clear every widget, and destruction unregisters
 * the receiver.
 */
package com.norletor.iqwidgetoverlay

import android.app.Service
import android.content.Intent
import android.os.IBinder

import timber.log.Timber

class WidgetOverlayService : Service() {

    private var widgetOverlay: Main? = null
    /**
     * One receiver instance is kept so that onDestroy unregisters the same object onCreate
     * registered.
     */
    private val cleanupReceiver = CleanupReceiver()

    override fun onCreate() {
        super.onCreate()
        if (widgetOverlay == null) {
            Timber.i("Widget overlay is not started. Starting now.")
            widgetOverlay = Main(applicationContext)
        } else {
            Timber.i("Widget Overlay is currently running. Create command ignored.")
        }
        Timber.i("Widget overlay service created.")
        CleanupReceiver.registerCleanupReceiverForDefaultUser(
            context = this,
            cleanupReceiver = cleanupReceiver
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        when (intent?.action) {
            CleanupReceiver.ACTION_CLEANUP -> {
                Timber.i("Received ACTION_CLEANUP. Clear all widgets.")
                widgetOverlay?.clearAllWidgets()
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start requests are pending.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        CleanupReceiver.unregisterCleanupReceiverForDefaultUser(this, cleanupReceiver)
        Timber.i("Destroyed.")
        super.onDestroy()
    }

    /**
     * Returning null means clients cannot bind; the service runs only through startService.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }
}
