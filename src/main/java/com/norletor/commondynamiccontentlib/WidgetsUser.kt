/*
 * Keeps a local copy of the user's widget list in step with a remote content service, and turns
 * the service's callback-based calls into suspend functions. Each client emitted by the shared
 * client flow gets a listener registered first and is then published to a nullable state flow.
 * Each suspend method waits on that flow for a non-null client, issues one call and resumes with
 * the callback's outcome. Failures come back as null or false rather than exceptions. When
 * collection ends, the stored listener handler is cancelled and cleared.
 */
package com.norletor.commondynamiccontentlib

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.google.gson.reflect.TypeToken
import com.norletor.commondynamiccontentservice.internal.ICDCListenerHandler
import com.norletor.commondynamiccontentservice.internal.ICDCResults
import com.norletor.commondynamiccontentservice.internal.ICommonDynamicContentService
import com.norletor.commondynamiccontentservice.internal.IWidgetListListener
import com.norletor.commondynamiccontentshared.CDCServiceClient
import com.norletor.commondynamiccontentshared.models.WidgetTemplate
import com.norletor.commondynamiccontentshared.utils.getJson
import java.lang.reflect.Type
import java.util.ArrayList
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

@ExperimentalCoroutinesApi
class WidgetsUser(context: Context, scope: CoroutineScope) {
    /**
     * Starts empty, and each listener callback replaces the whole value. If the bundle's "widgets"
     * entry yields null, the value becomes an empty list.
     */
    val widgetsList: MutableStateFlow<List<WidgetTemplate>> = MutableStateFlow(ArrayList())
    /**
     * Collection runs on the main dispatcher but stays tied to the caller's scope, so cancelling
     * that scope stops collection and runs the cleanup in invokeOnCompletion.
     */
    private val localScope = scope + Dispatchers.Main
    private val cdcServiceClient = CDCServiceClient.getInstance(context)
    /**
     * Holds the most recently emitted client. It is null until the first emission, and null again
     * whenever a null client is emitted.
     */
    private val service =
        MutableStateFlow<ICommonDynamicContentService?>(null)
    /**
     * Holds the result of the latest registration. It is null when the emitted client was null or
     * the registration call threw.
     */
    private var widgetToUserListenerHandler: ICDCListenerHandler? = null

    private val widgetToUserListener: IWidgetListListener = object : IWidgetListListener.Stub() {
        override fun onChange(widgets: Bundle) {
            widgetsList.value = widgets.getJson<List<WidgetTemplate>>("widgets", widgetTemplateListType) ?: listOf()
        }
    }

    init {
        cdcServiceClient.serviceClient
            .onEach { client ->
                widgetToUserListenerHandler = try {
                    client?.addWidgetToUserListener(widgetToUserListener)
                } catch (e: Exception) {
                    Log.e("WidgetsUser", "Service API call failed", e)
                    null
                }
                service.value = client
            }
            .launchIn(localScope)
            .invokeOnCompletion {
                try {
                    widgetToUserListenerHandler?.cancel()
                } catch (e: Exception) {
                    Log.d("WidgetsUser", "ServiceClient disconnected", e)
                }
                widgetToUserListenerHandler = null
            }
    }

    /**
     * Returns the first template in the results bundle's "widgets" list. It returns null on
     * failure, on a thrown call, or when the list is missing or empty.
     */
    suspend fun addWidgetToUser(
        widgetId: String, version: String, width: Float, height: Float, data: String
    ): WidgetTemplate? = withContext(Dispatchers.Main) {
        // Suspends until a non-null client is published, so a call made before connection waits
        // instead of failing; nothing here bounds that wait.
        val client = service.filterNotNull().first()
        // Bridges the one-shot callback into a suspension. A synchronous exception from the call
        // resumes with null, so the caller sees null rather than a throw.
        suspendCoroutine<Bundle?> { continuation ->
            try {
                client.addWidgetToUser(
                    widgetId, version, width, height, data,
                    object : ICDCResults.Stub() {
                        override fun onResults(results: Bundle) {
                            continuation.resume(results)
                        }

                        override fun onFail(error: String?) {
                            Log.e("WidgetsUser", "addWidgetToUser Failed $error")
                            continuation.resume(null)
                        }
                    }
                )
            } catch (e: Exception) {
                Log.e("WidgetsUser", "Service API call failed", e)
                continuation.resume(null)
            }
        }?.getJson<List<WidgetTemplate>>("widgets", widgetTemplateListType)?.firstOrNull()
    }
    /**
     * Only update.title reaches the service, through the rename call. The method returns true on
     * results and false on a reported failure or a thrown call.
     */
    suspend fun updateTemplate(templateId: String, update: TemplateUpdate): Boolean = withContext(Dispatchers.Main) {
        val client = service.filterNotNull().first()
        Log.d("WidgetsUser", "Update Template stub called for $templateId $update, add library implementation")
        suspendCoroutine<Boolean> { continuation ->
            try {
                client.renameWidgetTemplateForUser(
                    templateId,
                    update.title,
                    object : ICDCResults.Stub() {
                        override fun onResults(results: Bundle?) {
                            continuation.resume(true)
                        }

                        override fun onFail(error: String?) {
                            Log.e("WidgetsUser", "updateTemplate Failed: $error")
                            continuation.resume(false)
                        }
                    }
                )
            } catch (e: Exception) {
                Log.e("WidgetsUser", "Service API call failed", e)
                continuation.resume(false)
            }
        }
    }

    /**
     * Returns true whenever the service reports results, whatever the bundle holds.
     */
    suspend fun deleteTemplate(templateId: String): Boolean = withContext(Dispatchers.Main) {
        val client = service.filterNotNull().first()
        suspendCoroutine<Boolean> { continuation ->
            try {
                client.removeWidgetTemplateFromUser(templateId, object : ICDCResults.Stub() {
                    override fun onResults(results: Bundle?) {
                        continuation.resume(true)
                    }

                    override fun onFail(error: String?) {
                        Log.e("WidgetsUser", "deleteTemplate Failed: $error")
                        continuation.resume(false)
                    }
                })
            } catch (e: Exception) {
                Log.e("WidgetsUser", "Service API call failed", e)
                continuation.resume(false)
            }
        }
    }
}

/**
 * Gson needs the full generic type because of erasure. The anonymous TypeToken subclass captures
 * ArrayList<WidgetTemplate> for both the listener and addWidgetToUser.
 */
internal val widgetTemplateListType: Type = object : TypeToken<ArrayList<WidgetTemplate>?>() {}.type
