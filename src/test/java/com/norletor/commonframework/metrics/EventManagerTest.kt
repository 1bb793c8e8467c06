/*
 * Checks that EventManager holds back events and flushes sent while its report service is
 * disconnected, and delivers them in order once it binds again. The test sends one event while
 * bound, then reports a disconnect through the service connection Robolectric recorded. It then
 * sends three more events and a flush, and finally moves the main looper's clock past the rebind
 * delay.
 */
package com.norletor.commonframework.metrics

import android.os.Bundle
import com.norletor.iqwidgetoverlay.application
import com.norletor.iqwidgetoverlay.forgetEventManager
import com.norletor.iqwidgetoverlay.registerStandIns
import com.norletor.stubs.ReportServiceStandIn
import com.norletor.stubs.StandIns
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class EventManagerTest {
    private lateinit var standIns: StandIns

    @Before
    fun setUp() {
        standIns = registerStandIns()
        // Done before and after, so the test neither gets nor leaves an EventManager made for
        // another test's application.
        forgetEventManager()
    }

    @After
    fun tearDown() = forgetEventManager()


    private fun event(name: String) = Bundle().apply { putString("event_name", name) }

    @Test
    fun callsWhileTheReportServiceIsGoneArriveInOrderOnceItIsBack() {
        val eventManager = EventManager.getInstance(application)
        // Lets the bind to the report service complete before the first event.
        ShadowLooper.idleMainLooper()
        eventManager.trackEvent(application, event("first"))
        ShadowLooper.idleMainLooper()

        // The report service's process dies, as Android tells the app.
        shadowOf(application).boundServiceConnections.single()
            .onServiceDisconnected(ReportServiceStandIn.COMPONENT)
        // Sent after the disconnect, so none may reach the service yet.
        listOf("second", "third", "fourth").forEach { eventManager.trackEvent(application, event(it)) }
        eventManager.flush()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("first"), standIns.reportService.events.map { it.getString("event_name") })
        // The flush is held back too.
        assertEquals(0, standIns.reportService.flushes)

        // EventManager binds again after 20 s.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS)
        // After rebinding, the held events follow the first in the order sent, and the flush
        // arrives once.
        assertEquals(
            listOf("first", "second", "third", "fourth"),
            standIns.reportService.events.map { it.getString("event_name") }
        )
        assertEquals(1, standIns.reportService.flushes)
    }
}
