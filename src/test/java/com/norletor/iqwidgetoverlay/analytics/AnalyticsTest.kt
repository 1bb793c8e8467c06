/*
 * Checks that placing a widget reports an added event whose user id is the SHA-256 of the account
 * id. It also checks that nothing is reported when the global data-sharing setting is 0. The
 * report service is filled from other threads, so both tests wait through waitUntil rather than a
 * single idle.
 */
package com.norletor.iqwidgetoverlay.analytics

import android.provider.Settings
import com.norletor.commonframework.provider.AdvancedSettings
import com.norletor.iqwidgetoverlay.application
import com.norletor.iqwidgetoverlay.forgetEventManager
import com.norletor.iqwidgetoverlay.clickTimerTemplate
import com.norletor.iqwidgetoverlay.registerStandIns
import com.norletor.iqwidgetoverlay.startOverlayService
import com.norletor.iqwidgetoverlay.waitUntil
import com.norletor.stubs.StandIns
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    private lateinit var standIns: StandIns

    @Before
    fun setUp() {
        standIns = registerStandIns()
        // Each test has a new application; forgetting the EventManager makes its next use bind to
        // this one instead of a previous test's.
        forgetEventManager()
    }

    /**
     * Cleared again, so a later test does not inherit the instance bound here.
     */
    @After
    fun tearDown() = forgetEventManager()


    /**
     * Lowercase hex of the digest, two digits per byte; Formatter writes a negative Byte as its
     * unsigned value, so the byte 0xAB gives "ab".
     */
    private fun sha256Hex(text: String) =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    @Test
    fun placedWidgetIsReportedWithTheHashedAccountId() {
        startOverlayService()
        clickTimerTemplate()
        waitUntil { standIns.reportService.events.isNotEmpty() }

        // single() also checks that the click is reported only once.
        val event = standIns.reportService.events.single()
        assertEquals("WidgetAddedToOverlay", event.getString("event_name"))
        // The properties arrive as a JSON string inside the event, so they are parsed a second
        // time.
        val properties = JSONObject(event.getString("json_to_string")!!)
        assertEquals("org.example.widgets.timer", properties.getString("Widget Id"))
        assertEquals(sha256Hex(standIns.smartId.accountId!!), properties.getString("User Id"))
    }

    @Test
    fun nothingIsReportedWithoutDataSharing() {
        // Switched off before the service starts, so the setting is in place before any event is
        // made.
        Settings.Global.putInt(application.contentResolver, AdvancedSettings.SHARE_DATA_USAGE, 0)
        startOverlayService()
        clickTimerTemplate()
        // A placed widget takes a no-touch region, which shows the click was handled before the
        // wait for events starts.
        waitUntil { standIns.noTouch.regions.isNotEmpty() }

        // Long past the moment the event arrives with data sharing on.
        val end = System.currentTimeMillis() + 1000
        // Keeps the looper running for about a second, so a late event would have arrived by the
        // assertion.
        waitUntil { System.currentTimeMillis() > end }
        assertTrue(standIns.reportService.events.isEmpty())
    }
}
