/*
 * Reports whether the device has internet connectivity as a cold Flow of Booleans built on a
 * ConnectivityManager network callback. One NetworkStatus is kept in a top-level field, created
 * lazily under a lock from the application context. Each collector registers its own callback,
 * gets the current state at once, then a recomputed value whenever a matching network appears or
 * is lost. The callback is unregistered when collection ends.
 */
package com.norletor.commondynamiccontentlib.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.util.Log
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.sendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

@ExperimentalCoroutinesApi
private var instance: NetworkStatus? = null

@ExperimentalCoroutinesApi
public class NetworkStatus private constructor(val context: Context) {

    companion object {
        /**
         * Synchronized so that two threads racing here cannot create two instances; the
         * application context is held so no Activity is retained.
         */
        @Synchronized
        fun getInstance(context: Context): NetworkStatus =
            instance ?: NetworkStatus(context.applicationContext)
                .also { instance = it }
    }

    public val isNetworkConnected: Flow<Boolean> = callbackFlow {
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .build()
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                try {
                    // The whole device state is recomputed rather than trusting the network
                    // argument, so losing one of two networks still emits true.
                    this@callbackFlow.sendBlocking(connectivityManager.isConnected)
                } catch (e: Exception) {
                    Log.d("NetworkStatus", "Cannot notify network connectivity update", e)
                }
                super.onAvailable(network)
            }

            override fun onLost(network: Network) {
                try {
                    this@callbackFlow.sendBlocking(connectivityManager.isConnected)
                } catch (e: Exception) {
                    Log.d("NetworkStatus", "Cannot notify network connectivity update", e)
                }
                super.onLost(network)
            }
        }
        // The request matches only networks that have internet and are not restricted, the same
        // pair that hasInternet checks.
        connectivityManager.registerNetworkCallback(request, callback)
        // Sends the state at registration so that a collector receives a value even if no callback
        // ever fires.
        try {
            this.sendBlocking(connectivityManager.isConnected)
        } catch (e: Exception) {
            Log.d("NetworkStatus", "Cannot notify network connectivity update", e)
        }
        // Keeps the flow open until the collector cancels, then unregisters the callback.
        awaitClose { connectivityManager.unregisterNetworkCallback(callback) }
    }

    private val ConnectivityManager.isConnected: Boolean
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.allNetworks.any { network ->
                this.getNetworkCapabilities(network)?.hasInternet() ?: false
            }
        } else {
            this.activeNetworkInfo?.isConnected ?: false
        }

    private fun NetworkCapabilities.hasInternet(): Boolean =
        this.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                this.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)

}
