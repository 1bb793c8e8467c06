/*
 * Sets up MixPanelWrapper's common data once, when the tracker is built, then turns each
 * properties map into a JSONObject and tracks it.
 */
package com.norletor.iqwidgetoverlay.analytics

import android.content.Context
import com.norletor.kappiq.analytics.MixPanelWrapper
import org.json.JSONObject

/**
 * Hands each event with its properties to MixPanelWrapper, which reports it through the report
 * service.
 */
class MixPanelTracker(private val context: Context) : NamedEventTracker {
    init {
        MixPanelWrapper.initializeCommonData(context)
    }

    override fun track(eventName: String, properties: Map<String, Any>) {
        MixPanelWrapper.track(context, eventName, JSONObject(properties))
    }
}
