/*
 * Keeps a tiny off-screen window whose only job is to hear about touches that land anywhere else
 * on screen. It passes each such touch's raw screen position to the view model. Creating the view
 * adds it to the window manager straight away, so construction alone starts the capture.
 */
package com.norletor.iqwidgetoverlay.outsidepointercapture.ui

import android.content.Context
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import com.norletor.iqwidgetoverlay.outsidepointercapture.viewmodel.OutsidePointerCaptureViewModel
import timber.log.Timber

class OutsidePointerCaptureUi(
    applicationContext: Context,
    private val viewModel: OutsidePointerCaptureViewModel
) : View(applicationContext) {

    // Width and height of the off-screen capture window, in pixels
    private val size = 5

    init {
        val windowFlags =
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    // NOT_TOUCH_MODAL lets touches outside this window reach the windows behind
                    // it, and WATCH_OUTSIDE_TOUCH makes the system also send this view an
                    // ACTION_OUTSIDE for them.
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH

        // With top-left gravity, x and y of -size put the 5x5 window at -5..-1 on both axes, fully
        // off-screen, so it never covers anything; FLAG_LAYOUT_NO_LIMITS permits that placement.
        val windowParams = WindowManager.LayoutParams(
            size,
            size,
            -size,
            -size,
            2100,
            windowFlags,
            PixelFormat.TRANSLUCENT
        )
        windowParams.gravity = Gravity.START or Gravity.TOP
        val windowManager = applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.addView(this, windowParams)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_OUTSIDE) {
            viewModel.outsidePointerDown(event.rawX, event.rawY)
            Timber.v("ACTION_OUTSIDE received at (${event.rawX}, ${event.rawY})")
        }
        // The event is never reported as consumed.
        return false
    }
}
