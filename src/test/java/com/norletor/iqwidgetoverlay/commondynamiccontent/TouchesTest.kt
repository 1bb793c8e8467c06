/*
 * Sends touch and key events to the overlay windows and checks how a widget takes focus, flags its
 * no-touch region and is deselected. A touch inside a hit path, or anywhere in the widget when it
 * has none, makes the content window focusable and sets the region's flags to 1 while the finger
 * is down. A touch outside, or back, deselects all widgets.
 */
package com.norletor.iqwidgetoverlay.commondynamiccontent

import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager.LayoutParams
import com.norletor.iqwidgetoverlay.commondynamiccontent.ui.CommonDynamicContentUi
import com.norletor.iqwidgetoverlay.outsidepointercapture.ui.OutsidePointerCaptureUi
import com.norletor.iqwidgetoverlay.page
import com.norletor.iqwidgetoverlay.registerStandIns
import com.norletor.iqwidgetoverlay.startOverlayService
import com.norletor.iqwidgetoverlay.window
import com.norletor.stubs.StandIns
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class TouchesTest {
    private lateinit var standIns: StandIns

    @Before
    fun setUp() {
        standIns = registerStandIns()
    }

    /**
     * Builds a single-pointer event at (x, y) with down and event time both now, dispatches it,
     * then idles with 100 ms on the clock.
     */
    private fun touch(target: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        target.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
    }

    @Test
    fun touchOnWidgetTakesFocusAndFlagsItsRegionWhileOutsideTouchOrBackDeselects() {
        startOverlayService()
        placeWidgetFromPage("w1", "M0 0 L50 0 L50 40 L0 40 Z")
        val cdc = window<CommonDynamicContentUi>()
        // Focusable means FLAG_NOT_FOCUSABLE is clear in the window's flags.
        fun focusable() = (cdc.layoutParams as LayoutParams).flags and LayoutParams.FLAG_NOT_FOCUSABLE == 0
        fun noTouchFlags() = standIns.noTouch.regions.values.single()!!.flags
        fun deselections() = page.scripts.count { it == "deselectAllWidgets();" }
        assertEquals(false, focusable())

        // (120, 120) is inside the 50 x 40 hit path at (100, 100), so the region is flagged while
        // the finger is down and cleared on up.
        touch(cdc, MotionEvent.ACTION_DOWN, 120f, 120f)
        assertEquals(listOf(true, 1), listOf(focusable(), noTouchFlags()))
        touch(cdc, MotionEvent.ACTION_UP, 120f, 120f)
        assertEquals(0, noTouchFlags())
        // (300, 120) is on the widget's edge but outside its hit path, so the flags stay 0.
        touch(cdc, MotionEvent.ACTION_DOWN, 300f, 120f)
        assertEquals(0, noTouchFlags())
        touch(cdc, MotionEvent.ACTION_UP, 300f, 120f)
        // Without hit paths the whole widget, 200 x 100 at (100, 100), takes the touch.
        callPage("removeHitPaths", "[\"w1\", [\"body\"]]")
        // (250, 150) falls within 100..300 by 100..200, so the region is now flagged.
        touch(cdc, MotionEvent.ACTION_DOWN, 250f, 150f)
        assertEquals(1, noTouchFlags())

        // A touch outside the capture window unfocuses the content window and sends one deselect;
        // back then sends a second.
        touch(window<OutsidePointerCaptureUi>(), MotionEvent.ACTION_OUTSIDE, 900f, 900f)
        assertEquals(listOf(false, 1), listOf(focusable(), deselections()))
        cdc.onKeyUp(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertEquals(2, deselections())
    }
}
