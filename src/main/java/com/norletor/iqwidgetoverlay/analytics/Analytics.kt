/*
 * Contract for reporting overlay widget additions, removals and arbitrary named events with
 * properties.
 */
package com.norletor.iqwidgetoverlay.analytics

interface Analytics {
    fun trackWidgetAddedToOverlay(widgetId: String, annotationId: String)
    fun trackWidgetRemovedFromOverlay(widgetId: String, annotationId: String)

    fun trackEvent(eventName: String, properties: Map<String, Any>)
}
