/*
 * Keeps a state flow of widget manifests in step with the content service. Each service-client
 * emission stores the service and, when it is non-null, registers a listener. The listener's
 * change callbacks parse the Bundle's "widgets" JSON into the list. When collection ends, the
 * saved listener handle is cancelled and dropped.
 */
package com.norletor.commondynamiccontentlib

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.google.gson.reflect.TypeToken
import com.norletor.commondynamiccontentservice.internal.ICDCListenerHandler
import com.norletor.commondynamiccontentservice.internal.ICommonDynamicContentService
import com.norletor.commondynamiccontentservice.internal.IWidgetListListener
import com.norletor.commondynamiccontentshared.CDCServiceClient
import com.norletor.commondynamiccontentshared.models.WidgetManifest
import com.norletor.commondynamiccontentshared.utils.getJson
import java.lang.reflect.Type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.plus

@ExperimentalCoroutinesApi
class WidgetsManifest(context: Context, scope: CoroutineScope) {

    private val cdcServiceClient = CDCServiceClient.getInstance(context)
    private val service = MutableStateFlow<ICommonDynamicContentService?>(null)
    /**
     * Starts empty and is replaced whole on each change, becoming empty when getJson yields null.
     */
    val widgetsList = MutableStateFlow<List<WidgetManifest>>(mutableListOf())

    private val localScope: CoroutineScope = scope + Dispatchers.Main
    private var widgetsManifestListenerHandler: ICDCListenerHandler? = null

    private val widgetsManifestListener = object : IWidgetListListener.Stub() {
        // Setting a MutableStateFlow value is allowed from any thread, so this needs no dispatcher
        // switch.
        override fun onChange(widgets: Bundle) {
            widgetsList.value =
                widgets.getJson("widgets", widgetManifestListType) ?: emptyList()
        }
    }

    init {
        cdcServiceClient.serviceClient
            .onEach { service ->
                this.service.value = service
                if (service != null) {
                    try {
                        // Overwritten on each non-null service emission, so only the handle from
                        // the last successful registration is cancelled at completion.
                        widgetsManifestListenerHandler =
                            service.addWidgetsManifestListener(widgetsManifestListener)
                    } catch (e: Exception) {
                        // A failed registration keeps the earlier handle, and the collector keeps
                        // running.
                        Log.d("WidgetsManifest", "ServiceClient disconnected", e)
                    }
                }
            }
            .launchIn(localScope)
            .invokeOnCompletion {
                // Runs when the collection job completes, for example when the caller's scope is
                // cancelled. A cancel that throws is logged and ignored.
                try {
                    widgetsManifestListenerHandler?.cancel()
                } catch (e: Exception) {
                    Log.d("WidgetsManifest", "ServiceClient disconnected", e)
                }
                // Cleared whether or not cancel succeeded.
                widgetsManifestListenerHandler = null
            }
    }
}

// use to parse json into WidgetManifest data classes
val widgetManifestListType: Type = object : TypeToken<java.util.ArrayList<WidgetManifest>?>() {}.type
