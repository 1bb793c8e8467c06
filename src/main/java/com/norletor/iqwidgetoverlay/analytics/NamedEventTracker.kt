/*
 * Sink that records one named event with its property map.
 */
package com.norletor.iqwidgetoverlay.analytics

interface NamedEventTracker {
    fun track(eventName: String, properties: Map<String, Any>)
}
