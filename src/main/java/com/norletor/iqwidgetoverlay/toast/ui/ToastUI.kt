/*
 * Shows each non-null message from a ToastViewModel as an ErrorMessageView, added directly through
 * the WindowManager as an overlay window at the bottom center of the screen. The message flow is
 * collected in this class's own scope on the main dispatcher. Each message builds a new view,
 * records it in toastView and adds it as a window. Pressing that view's button hides it, clears
 * the view model's message and removes its window. When the scope's job completes, the toast still
 * recorded in toastView is removed.
 */
package com.norletor.iqwidgetoverlay.toast.ui

import android.content.Context
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import com.norletor.homescreen.ui.commonviews.ErrorMessageView
import com.norletor.iqwidgetoverlay.R
import com.norletor.iqwidgetoverlay.common.WindowMetrics
import com.norletor.iqwidgetoverlay.toast.viewmodel.ToastViewModel

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class ToastUI(
    private val context: Context,
    private val viewModel: ToastViewModel,
    private val windowMetrics: WindowMetrics,
) : CoroutineScope {

    private val job: CompletableJob = Job()
    var toastView: View? = null

    /**
     * Every coroutine launched here runs on the main thread and stops once job is cancelled or
     * completed.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    init {
        observeViewModel()
        // Removes only the toast shown last, because toastView is overwritten on every show and
        // cleared when that toast is dismissed.
        job.invokeOnCompletion {
            toastView?.let { hideBox(it) }
        }
    }

    private fun observeViewModel() {
        // Because message is backed by a StateFlow, setting a message equal to the current one
        // emits nothing. hideMessage sets null, which filterNotNull drops, so the next message
        // shows even if it is identical to the last.
        viewModel.message
            .filterNotNull()
            .onEach {
                showBox(it.message, it.description)
            }.launchIn(this)
    }

    private fun showBox(errorTitleText: String, errorDescriptionText: String) {
        val errorMessageView = ErrorMessageView(context).apply {
            setButtonClickListener {
                this.visibility = View.GONE
                // Resetting the message to null lets an equal message be shown again later, since
                // an unchanged value would not be re-emitted.
                viewModel.hideMessage()
                hideBox(this)
                // The record is cleared only when this view is still the latest toast, so a newer
                // toast stays tracked for removal when the job completes.
                if (toastView == this) toastView = null
            }

            val paddingInPX = resources.getDimensionPixelSize(R.dimen.toast_vertical_padding)
            setPadding(0, paddingInPX, 0, paddingInPX)
            setErrorText(errorDescriptionText, errorTitleText)
        }

        toastView = errorMessageView

        // Window type 2100 as used by the platform overlay
        val params = WindowManager.LayoutParams(
            2100,
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            PixelFormat.TRANSLUCENT
        ).apply {
            width = ViewGroup.LayoutParams.WRAP_CONTENT
            height = ViewGroup.LayoutParams.WRAP_CONTENT
            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            // With BOTTOM gravity y counts up from the bottom, so the toast's bottom edge stands
            // the margin above the bottom of the screen.
            y = context.resources.getDimensionPixelSize(R.dimen.toast_margin_bottom)
        }

        addBox(errorMessageView, params)
    }

    private fun addBox(view: View, params: WindowManager.LayoutParams) {
        // view.context is the context this UI was built with, because the view was created from
        // it.
        val windowManager = view.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.addView(view, params)
    }

    private fun hideBox(view: View) {
        val windowManager = view.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.removeView(view)
    }
}
