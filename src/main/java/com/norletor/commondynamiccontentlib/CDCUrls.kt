/*
 * Mirrors the base and index URI strings reported by the content service into two state flows.
 * Each service-client emission triggers a fresh fetch, and both flows are cleared when there is no
 * service or the fetch fails.
 */
package com.norletor.commondynamiccontentlib

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.norletor.commondynamiccontentshared.CDCServiceClient
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.plus

@ExperimentalCoroutinesApi
class CDCUrls(context: Context, scope: CoroutineScope) {
    val baseUri = MutableStateFlow<String?>(null)
    val indexUri = MutableStateFlow<String?>(null)

    /**
     * Collection runs on the main dispatcher inside the caller's scope, so cancelling that scope
     * stops the updates.
     */
    private val localScope: CoroutineScope = scope + Dispatchers.Main

    init {
        CDCServiceClient.getInstance(context).serviceClient
            .onEach { service ->
                if (service == null) {
                    baseUri.value = null
                    indexUri.value = null
                } else {
                    val bundle = try {
                        // Suspends until the callback resumes with the Bundle or null; a second
                        // resume would throw.
                        suspendCoroutine<Any?> { cont ->
                            service.getUris(CDCUrlsResultsCallback(cont))
                        } as Bundle?
                    } catch (e: Exception) {
                        // An exception from getUris or the cast is treated as a missing result,
                        // and collection continues.
                        Log.d("CDCUrls", "Could not get CDC Uris", e)
                        null
                    }
                    if (bundle == null) {
                        baseUri.value = null
                        indexUri.value = null
                    } else {
                        // getString returns null for a missing key, so either URI can be null even
                        // when the bundle is present.
                        baseUri.value = bundle.getString("base")
                        indexUri.value = bundle.getString("index")
                    }
                }
            }
            .launchIn(localScope)
    }

}
