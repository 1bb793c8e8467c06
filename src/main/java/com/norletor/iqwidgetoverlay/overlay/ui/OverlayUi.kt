/*
 * Shows a given view as an overlay window and keeps that window's layout in step with the view
 * model. Construction adds the view with the initial layout params, then collects
 * layoutParamsState on the main thread and applies each value through the window manager. The
 * window's lifetime is tied to the job: completing or cancelling the job removes the view.
 * View-model layout params become window manager params, and the touch privilege is mapped onto
 * touch and focus flags.
 */
package com.norletor.iqwidgetoverlay.overlay.ui

import android.content.Context
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import com.norletor.iqwidgetoverlay.overlay.viewmodel.OverlayViewModel
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import timber.log.Timber
import java.util.UUID
import kotlin.coroutines.CoroutineContext

class OverlayUi(
    private val view: View,
    private val viewModel: OverlayViewModel
): CoroutineScope {
    private val job: CompletableJob = Job()
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main
    /**
     * Random per-instance id, used only to tell overlays apart in log lines.
     */
    private val overlayViewId = UUID.randomUUID().toString()

    init {
        // The view must be added before observing, since updates are applied only to an attached
        // view.
        addView()
        observeViewModel()
        // Removal happens only when the job completes or is cancelled, so the window stays up
        // until then.
        job.invokeOnCompletion { removeView() }
        Timber.i("Initialized.")
    }

    private fun observeViewModel() {
        viewModel.layoutParamsState.onEach {
            updateView(it)
        }.launchIn(this)
    }

    private fun addView() {
        val layoutParams = viewModel.initialLayoutParams
        val windowManager = view.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.addView(view, layoutParams.toWindowManager())
        Timber.i("View added with id '$overlayViewId'.")
    }

    private fun removeView() {
        val windowManager = view.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.removeView(view)
        Timber.i("View '$overlayViewId' removed.")
    }

    private fun updateView(layoutParams: OverlayViewModel.LayoutParams) {
        // Updates that arrive while the view is not attached, such as before attachment or after
        // removal, are skipped, because the window manager rejects layout updates for views it
        // does not hold.
        if (view.isAttachedToWindow) {
            val windowManager = view.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            windowManager.updateViewLayout(view, layoutParams.toWindowManager())
            Timber.i("Layout parameters updated for view '$overlayViewId'.")
        }
    }

    private fun OverlayViewModel.LayoutParams.toWindowManager() = WindowManager.LayoutParams(
        container.width,
        container.height,
        container.x,
        container.y,
        2100,
        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
                toWindowFlags(touchPrivilege),
        PixelFormat.TRANSLUCENT
    ).apply {
        gravity = Gravity.START or Gravity.TOP
    }

    /**
     * None makes the window ignore touch and focus. TouchFocus lets it take touches inside and
     * focus while outside touches pass through. Touch is the same but never takes focus.
     */
    private fun toWindowFlags(touchPrivilege: OverlayViewModel.TouchPrivilege) = when (touchPrivilege) {
        OverlayViewModel.TouchPrivilege.None -> WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        OverlayViewModel.TouchPrivilege.TouchFocus -> WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        OverlayViewModel.TouchPrivilege.Touch -> WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
    }
}
