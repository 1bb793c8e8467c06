/*
 * A singleton whose track ignores every event and property.
 */
package com.norletor.iqwidgetoverlay.analytics

/**
 * Tracks nothing: used while the user does not share usage data.
 */
object NullTracker : NamedEventTracker {
    override fun track(eventName: String, properties: Map<String, Any>) = Unit
}
