/*
 * Checks when ACTION_BOOT_COMPLETED starts the overlay. With IQ mode on it starts at once;
 * otherwise it starts once a content observer on the IQ mode setting sees it turn on, after which
 * the observer is removed. An unfinished setup wizard or the overlay_widgets beta switch set off
 * stops both the start and the observer, and for a user other than 0 only the switch counts.
 * Settings are written through Robolectric's content resolver, and the main looper is idled after
 * each write and boot so receivers and observers run.
 */
package com.norletor.iqwidgetoverlay

import android.content.Intent
import android.provider.Settings
import com.norletor.commonframework.SMARTPersistenceSettings
import com.norletor.commonframework.beta.BetaFeatureHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class BootCompleteReceiverTest {
    /**
     * A getter, so it reads the current test's application.
     */
    private val resolver get() = application.contentResolver

    @Before
    fun setUp() {
        registerStandIns()
    }

    private fun boot() {
        application.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        ShadowLooper.idleMainLooper()
    }

    private fun setIqMode(on: Boolean) {
        // Robolectric notifies the setting's observers, as the settings provider does.
        Settings.Global.putInt(resolver, SMARTPersistenceSettings.IQ_MODE, if (on) 1 else 0)
        ShadowLooper.idleMainLooper()
    }

    /**
     * Observers registered on the IQ mode uri, read from Robolectric's record.
     */
    private val iqObservers get() = shadowOf(resolver).getContentObservers(SMARTPersistenceSettings.getIqModeUri())

    @Test
    fun bootStartsTheOverlayInIqModeOrOnceIqModeTurnsOn() {
        // IQ mode is never set before this boot and the overlay starts, so it counts as on here.
        boot()
        assertEquals(1, overlayStarts().size)

        setIqMode(false)
        boot()
        assertEquals(0, overlayStarts().size)

        // The first turn-on starts the overlay once; the later off and on start nothing more,
        // because the observer is already removed.
        setIqMode(true)
        setIqMode(false)
        setIqMode(true)
        assertEquals(1, overlayStarts().size)
        assertTrue(iqObservers.isEmpty())
    }

    @Test
    fun unfinishedSetupOrFeatureOffStartsAndObservesNothing() {
        // Setup unfinished with the feature on, then setup done with the feature off; each case is
        // booted with IQ mode both on and off.
        for ((setupComplete, featureOn) in listOf(0 to 1, 1 to 0)) {
            Settings.Secure.putInt(resolver, "user_setup_complete", setupComplete)
            Settings.Global.putInt(resolver, BetaFeatureHelper.SETTING_PREFIX + "overlay_widgets", featureOn)
            for (iqOn in listOf(true, false)) {
                setIqMode(iqOn)
                boot()
                // No service of any kind may start, and no observer is left waiting for IQ mode.
                assertNull(shadowOf(application).nextStartedService)
                assertTrue(iqObservers.isEmpty())
            }
        }

        // A signed-in user never runs the setup wizard, so only the feature switch counts.
        ShadowProcess.setUid(10 * 100000 + 10001)
        // Feature on, setup left unfinished, IQ mode on: the overlay still starts.
        Settings.Global.putInt(resolver, BetaFeatureHelper.SETTING_PREFIX + "overlay_widgets", 1)
        Settings.Secure.putInt(resolver, "user_setup_complete", 0)
        setIqMode(true)
        boot()
        assertEquals(1, overlayStarts().size)
    }
}
