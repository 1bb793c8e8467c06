/*
 * Keeps events, super properties, the enabled flag, testing and the flush count for tests to read,
 * and passes none of them on.
 */
package com.norletor.stubs

import android.content.ComponentName
import android.os.Bundle
import com.norletor.commonframework.metrics.IAnalyticsService

/**
 * Stand-in for the report service (com.norletor.reportservice): keeps what it is sent.
 */
class ReportServiceStandIn : IAnalyticsService.Stub() {
    val events = mutableListOf<Bundle>()
    val superProperties = Bundle()
    var enabled: Boolean? = null
    var testing = false
    var flushes = 0

    fun reset() {
        events.clear()
        superProperties.clear()
        enabled = null
        testing = false
        flushes = 0
    }

    override fun track(event: Bundle) {
        events += event
    }

    override fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    override fun setTesting() {
        testing = true
    }

    override fun flush() {
        flushes++
    }

    override fun registerSuperProperty(superProperties: Bundle) = this.superProperties.putAll(superProperties)

    override fun unregisterSuperProperty(superPropertyName: String) = superProperties.remove(superPropertyName)

    companion object {
        val COMPONENT = ComponentName("com.norletor.reportservice", "com.norletor.reportservice.system.ReportProxyService")
    }
}
