/*
 * Checks the overlay service lifecycle: starting builds the three overlay windows in a fixed
 * order, a further start command is answered as not sticky, and the cleanup receiver stays
 * registered from start until destroy.
 */
package com.norletor.iqwidgetoverlay

import android.app.Service
import com.norletor.iqwidgetoverlay.commondynamiccontent.ui.CommonDynamicContentUi
import com.norletor.iqwidgetoverlay.outsidepointercapture.ui.OutsidePointerCaptureUi
import com.norletor.iqwidgetoverlay.widgetpanel.ui.WidgetPanelUi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetOverlayServiceTest {
    @Before
    fun setUp() {
        registerStandIns()
    }

    @Test
    fun serviceBuildsEveryWindowAndListensForCleanupUntilDestroyed() {
        val controller = startOverlayService()

        // Compares the classes in the order the windows were added, so any change to the order of
        // the service's window setup fails here.
        assertEquals(
            listOf(OutsidePointerCaptureUi::class, CommonDynamicContentUi::class, WidgetPanelUi::class),
            windows.map { it::class }
        )
        // A second start, with a null intent and start id 2, must not make the service sticky.
        assertEquals(Service.START_NOT_STICKY, controller.get().onStartCommand(null, 0, 2))
        assertTrue(shadowOf(application).registeredReceivers.any { it.intentFilter.hasAction(CleanupReceiver.ACTION_CLEANUP) })

        controller.destroy()
        // Destroy must unregister the receiver; a registration left in place would still match
        // here.
        assertTrue(shadowOf(application).registeredReceivers.none { it.intentFilter.hasAction(CleanupReceiver.ACTION_CLEANUP) })
    }
}
