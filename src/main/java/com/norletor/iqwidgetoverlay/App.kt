package com.norletor.iqwidgetoverlay

import android.app.Application
import android.util.Log

import androidx.core.os.UserManagerCompat

import timber.log.Timber

private const val TAG = "App"

class App : Application() {

    override fun onCreate() {
        super.onCreate()

        initAll()
    }

    private fun initAll() {
        // In Direct Boot, credential-encrypted storage is unavailable, so setup waits until the
        // user unlocks.
        if (UserManagerCompat.isUserUnlocked(applicationContext)) {
            Log.i(TAG, "Device unlocked: initializing Overlay")
            initCrashReporting()
        } else {
            Log.i(TAG, "Device in Direct Boot Mode: postponing initialization")
            // Getting here means we're running in Direct Boot Mode,
            // postpone the initialization until the user unlocks the device and we receive an
            // ACTION_USER_UNLOCKED message.
            UserUnlockedReceiver.ensureReceiverRegistered(applicationContext) {
                Log.i(TAG, "Late Device unlocked: initializing Overlay")
                initCrashReporting()
            }
        }
    }

    /**
     * Only the debug tree is planted here.
     */
    private fun initCrashReporting() {
        Timber.plant(Timber.DebugTree())
    }
}
