/*
 * Checks, under Robolectric, how the overlay's windows are placed and which touch flags they
 * carry. The first test starts the overlay service and reads the real WindowManager.LayoutParams
 * of the content and panel windows as widget annotations arrive from the page. The second drives
 * OverlayViewModel directly through its foreground-package flow and its touch calls. The constants
 * below are the three expected flag sets, and touchFlags masks every other bit away so that only
 * these bits are compared.
 */
package com.norletor.iqwidgetoverlay.overlay

import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
import android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
import android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
import com.norletor.iqwidgetoverlay.application
import com.norletor.iqwidgetoverlay.common.Vector2i
import com.norletor.iqwidgetoverlay.common.WindowMetrics
import com.norletor.iqwidgetoverlay.commoncommandbar.viewmodel.ForegroundPackage
import com.norletor.iqwidgetoverlay.commondynamiccontent.ui.CommonDynamicContentUi
import com.norletor.iqwidgetoverlay.overlay.viewmodel.OverlayViewModel
import com.norletor.iqwidgetoverlay.page
import com.norletor.iqwidgetoverlay.registerStandIns
import com.norletor.iqwidgetoverlay.startOverlayService
import com.norletor.iqwidgetoverlay.waitUntil
import com.norletor.iqwidgetoverlay.widgetpanel.ui.WidgetPanelUi
import com.norletor.iqwidgetoverlay.window
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * Neither touchable nor focusable, so touches pass through to the windows below.
 */
private const val NONE = FLAG_NOT_TOUCHABLE or FLAG_NOT_FOCUSABLE
/**
 * Touchable, but FLAG_NOT_TOUCH_MODAL sends touches outside the window's bounds to the windows
 * behind it, and the window still takes no key focus.
 */
private const val TOUCH = FLAG_NOT_TOUCH_MODAL or FLAG_NOT_FOCUSABLE
/**
 * The same as TOUCH but without FLAG_NOT_FOCUSABLE, so the window can also take key focus.
 */
private const val TOUCH_FOCUS = FLAG_NOT_TOUCH_MODAL

@RunWith(RobolectricTestRunner::class)
class OverlayLayoutTest {
    @Before
    fun setUp() {
        registerStandIns()
    }

    /**
     * Runs the main-looper tasks due within the next 200 ms of simulated time, so posted and
     * delayed layout updates land before the asserts.
     */
    private fun idle() = ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)

    private fun params(view: View) = view.layoutParams as WindowManager.LayoutParams

    /**
     * Keeps only the three bits the constants use. TOUCH_FOCUS is a subset of TOUCH, so a window
     * holding only FLAG_NOT_TOUCH_MODAL reads back as TOUCH_FOCUS.
     */
    private fun touchFlags(view: View) = params(view).flags and (NONE or TOUCH)

    @Test
    fun windowsCoverTheDisplayWithTheirTouchPrivilegeAndRefreshOnWidgetChanges() {
        startOverlayService()
        val content = window<CommonDynamicContentUi>()
        val panel = window<WidgetPanelUi>()
        // Before the looper is idled, the content window already holds the TOUCH flags.
        assertEquals(TOUCH, touchFlags(content))

        // After idling, the panel spans the real display width from x 0. With no widgets the
        // content window drops to NONE, and the panel takes TOUCH_FOCUS.
        idle()
        val display = DisplayMetrics().also {
            application.getSystemService(WindowManager::class.java).defaultDisplay.getRealMetrics(it)
        }
        assertEquals(0 to display.widthPixels, params(panel).x to params(panel).width)
        assertEquals(NONE, touchFlags(content))
        assertEquals(TOUCH_FOCUS, touchFlags(panel))

        // One image annotation with id w1, offset 10,20 and 100 by 50 in size, whose widget config
        // names w-timer; it is the JSON the page would send.
        val annotation = """{"type":"ImageAnnotation","geometry":{"transform":{"tx":10,"ty":20,"sx":1,"sy":1,
            "rotation":{"angle":0}}},"structure":{"imageResourceId":"image","width":100,"height":50},
            "widgetConfig":{"id":"w1","type":"w-timer","version":"1.0.0","store":"cs"},"id":"w1"}"""
        // callFromPage needs the NB object to be injected into the page first, so the test waits
        // for it.
        waitUntil { page.getJavascriptInterface("NB") != null }
        // The argument list is a JSON array holding the annotation list and the string page. Once
        // a widget is present, the content window becomes touchable again (TOUCH).
        page.callFromPage("addAnnotations", "[[$annotation], \"page\"]")
        idle()
        assertEquals(TOUCH, touchFlags(content))

        // An update followed by hit paths must replace the content window's layout params with a
        // new object while keeping the same flags: the window is refreshed, but its touch
        // privilege does not change.
        val before = params(content)
        page.callFromPage("updateAnnotations", "[[$annotation], \"page\"]")
        // Hit path p for w1 is a closed triangle through 0,0, 10,0 and 10,10.
        page.callFromPage("addHitPaths", """["w1", [{"key":"p","path":"M0 0 L10 0 L10 10 Z"}]]""")
        idle()
        assertNotSame(before, params(content))
        assertEquals(before.flags, params(content).flags)
    }

    @Test
    fun settingsSignInAndInkHideTheOverlayAndTouchFocusFollowsItsCall() {
        // The foreground package is set by hand and starts as Unknown.
        val foreground = MutableStateFlow<ForegroundPackage>(ForegroundPackage.Unknown)
        // Built directly from a 1920 by 1080 window metric, a constant flow of 0f and the
        // controllable foreground flow, without starting the service.
        val viewModel = OverlayViewModel(WindowMetrics(Vector2i(1920, 1080), 0, 0, 0f), flowOf(0f), foreground)
        // Sets the foreground package, then reads the first value of isOverlayHiddenState after
        // the change.
        fun hiddenWith(foregroundPackage: ForegroundPackage) = runBlocking {
            foreground.value = foregroundPackage
            viewModel.isOverlayHiddenState.first()
        }
        fun privilegeAfter(call: () -> Unit) = runBlocking {
            call()
            viewModel.layoutParamsState.first().touchPrivilege
        }

        // The overlay is shown with Unknown in front. It is hidden for the settings, sign-in and
        // ink packages and stays shown for the notebook player.
        assertEquals(false, hiddenWith(ForegroundPackage.Unknown))
        assertEquals(
            listOf(true, true, true, false),
            listOf("com.norletor.commonsettings", "com.norletor.smartsignin", "com.norletor.smartink", "com.norletor.notebookplayer")
                .map { hiddenWith(ForegroundPackage.Known(it)) }
        )
        // Each privilege is the touchPrivilege of the first layoutParamsState value read after the
        // call: disableTouch gives None and enableTouchFocus gives TouchFocus.
        assertEquals(OverlayViewModel.TouchPrivilege.None, privilegeAfter(viewModel::disableTouch))
        assertEquals(OverlayViewModel.TouchPrivilege.TouchFocus, privilegeAfter(viewModel::enableTouchFocus))
    }
}
