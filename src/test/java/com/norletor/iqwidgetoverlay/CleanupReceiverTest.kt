/*
 * Checks the cleanup broadcast. With the overlay running, CleanupReceiver starts the overlay
 * service with ACTION_CLEANUP, and the service removes every widget and reloads the index page.
 * The ordered broadcast then ends with RESULT_OK and a trail naming the receiver. For a user other
 * than 0, or with clean_up_third_party_apps set to 0, the receiver leaves the result as sent and
 * starts nothing. Result is the final receiver of the ordered broadcast and records what earlier
 * receivers left.
 */
package com.norletor.iqwidgetoverlay

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Settings
import com.norletor.stubs.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowProcess
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class CleanupReceiverTest {
    private lateinit var standIns: StandIns

    @Before
    fun setUp() {
        standIns = registerStandIns()
    }

    /**
     * Reads the result code and the RESULT_LOG_EXTRAS_KEY string from the extras;
     * getResultExtras(false) gives null when no receiver set extras.
     */
    private class Result(var code: Int? = null, var trail: String? = null) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            code = resultCode
            trail = getResultExtras(false)?.getString("RESULT_LOG_EXTRAS_KEY")
        }
    }

    private fun sendCleanup(): Result = Result().also {
        // The broadcast starts as RESULT_CANCELED with no extras, so RESULT_OK or a trail can only
        // come from a receiver.
        application.sendOrderedBroadcast(Intent(CleanupReceiver.ACTION_CLEANUP), null, it, null, Activity.RESULT_CANCELED, null, null)
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun cleanupDestroysEveryWidgetAndReloadsThePage() {
        val service = startOverlayService()
        // The widget page must have loaded the index uri before a widget is placed on it.
        waitUntil { page.lastLoadedUrl == standIns.dynamicContent.indexUri }
        clickTimerTemplate()
        // The placed timer widget adds one no-touch region, which cleanup must clear.
        waitUntil { standIns.noTouch.regions.size == 1 }
        // Forget the first load, so that only a reload sets it again.
        ReflectionHelpers.setField(page, "lastUrl", null)

        val result = sendCleanup()
        // The receiver starts the overlay service instead of cleaning up itself.
        val start = overlayStarts().single()
        assertEquals(CleanupReceiver.ACTION_CLEANUP, start.action)
        // Robolectric doesn't deliver the start to the running service, so the intent is passed on
        // by hand with flags 0 and start id 2.
        service.withIntent(start).startCommand(0, 2)
        ShadowLooper.idleMainLooper()

        assertEquals(Activity.RESULT_OK, result.code)
        // -1 is RESULT_OK, so the trail shows that this package's receiver reported success.
        assertTrue(result.trail!!.endsWith("${application.packageName} receiver (resultCode: -1) -> "))
        assertTrue(standIns.noTouch.regions.isEmpty())
        // lastLoadedUrl being set again proves a reload, since it was cleared above.
        assertEquals(standIns.dynamicContent.indexUri, page.lastLoadedUrl)
    }

    @Test
    fun signedInUserOrDisabledCleanupIsSkipped() {
        startOverlayService()

        // The receiver was registered for user 0; a signed-in user's process must not clean up.
        ShadowProcess.setUid(10 * 100000 + 10001)
        val signedIn = sendCleanup()
        ShadowProcess.setUid(0)
        // Back on user 0, with the cleanup setting switched off.
        Settings.Global.putInt(application.contentResolver, "clean_up_third_party_apps", 0)
        val disabled = sendCleanup()

        for (result in listOf(signedIn, disabled)) {
            assertEquals(Activity.RESULT_CANCELED, result.code)
            assertNull(result.trail)
        }
        // Neither broadcast started the overlay.
        assertEquals(emptyList<Intent>(), overlayStarts())
    }
}
