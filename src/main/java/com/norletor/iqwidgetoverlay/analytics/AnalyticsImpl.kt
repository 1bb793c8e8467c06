/*
 * Turns overlay widget events into tracker calls with shared context attached. The widget methods
 * feed the public trackEvent. It launches a coroutine in the injected scope, looks up and hashes
 * the account id, then hands the merged map to the NamedEventTracker, so callers return before
 * tracking runs.
 */
package com.norletor.iqwidgetoverlay.analytics

import android.content.Context
import com.norletor.iqwidgetoverlay.common.sha256
import com.norletor.smartid.client.SmartIdDynamicClient
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import timber.log.Timber

private const val widgetContext = "Overlay"

private const val widgetContextKey = "Widget Context"
private const val widgetIdKey = "Widget Id"
private const val annotationIdKey = "Annotation Id"
private const val trackingTokenKey = "TrackingToken"
private const val userIdKey = "User Id"
private const val applicationIdKey = "Application Id"

class AnalyticsImpl(
    private val context: Context,
    private val scope: CoroutineScope,
    private val tracker: NamedEventTracker,
    trackingToken: UUID
) : Analytics {

    /**
     * Lowercased once here so every event carries the same token string.
     */
    private var token = trackingToken.toString().lowercase(Locale.getDefault())

    override fun trackWidgetAddedToOverlay(widgetId: String, annotationId: String) {
        trackEvent("WidgetAddedToOverlay", widgetIdKey to widgetId, annotationIdKey to annotationId)
    }

    override fun trackWidgetRemovedFromOverlay(widgetId: String, annotationId: String) {
        trackEvent("WidgetRemovedFromOverlay", widgetIdKey to widgetId, annotationIdKey to annotationId)
    }

    private fun trackEvent(eventName: String, vararg properties: Pair<String, Any>) =
        trackEvent(eventName, properties.toMap())

    override fun trackEvent(eventName: String, properties: Map<String, Any>) {
        scope.launch {
            // Fetched again for each event; any failure is logged and reported as "undefined" so
            // the event is still sent.
            val userId: String = try {
                SmartIdDynamicClient(context).accountId.await().sha256()
            } catch (e: Throwable) {
                Timber.e(e)
                "undefined"
            }

            // Later pairs in a map sum overwrite equal keys, so these four fixed entries replace
            // any caller property with the same key.
            tracker.track(
                eventName,
                properties + (trackingTokenKey to token) + (widgetContextKey to widgetContext) +
                    (userIdKey to userId) + (applicationIdKey to context.packageName)
            )
        }
    }
}
