/*
 * Runs a callback once when the user unlocks the device, then unregisters itself from the context
 * it was registered with. The companion keeps the callback and the receiver statically. Once a
 * receiver exists, further calls return early, so only the first callback is kept.
 */
package com.norletor.iqwidgetoverlay

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

class UserUnlockedReceiver(private val context: Context) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        onUserUnlocked?.invoke()
        unregister()
    }

    private fun unregister() {
        context.unregisterReceiver(this)
    }

    companion object {
        private var onUserUnlocked: (() -> Unit)? = null
        private var userUnlockedReceiver: UserUnlockedReceiver? = null

        fun ensureReceiverRegistered(
            applicationContext: Context,
            onUserUnlocked: () -> Unit
        ) {
            // The field is never cleared, so this check stays true even after the unlock has been
            // handled.
            if (userUnlockedReceiver != null) return

            val receiver = UserUnlockedReceiver(applicationContext).also {
                applicationContext.registerReceiver(
                    /* receiver = */ it,
                    /* filter = */ IntentFilter(Intent.ACTION_USER_UNLOCKED)
                )
            }

            UserUnlockedReceiver.onUserUnlocked = onUserUnlocked
            userUnlockedReceiver = receiver
        }
    }
}
