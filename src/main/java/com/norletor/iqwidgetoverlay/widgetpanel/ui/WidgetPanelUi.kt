/*
 * Shows the widget panel inside a relative layout and follows the view model's visibility flow,
 * which is collected on the main thread in a scope tied to this view's own job. Template clicks go
 * to the view model along with this layout's position and size. Install errors add an error view
 * at the bottom center, which is removed when the panel hides or when its button is pressed. While
 * attached to a window, it registers the view model for home-key input events and a home-button
 * broadcast, and it unregisters both on detach.
 */
package com.norletor.iqwidgetoverlay.widgetpanel.ui

import android.content.Context
import android.content.IntentFilter
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout

import com.norletor.commondynamiccontentlib.models.WidgetPanelInstallError
import com.norletor.commondynamiccontentlib.ui.WidgetPanelView
import com.norletor.commonframework.input.InputEventFilter
import com.norletor.commonframework.input.SMARTInputReceiver
import com.norletor.homescreen.ui.commonviews.NetworkErrorView
import com.norletor.iqwidgetoverlay.R
import com.norletor.iqwidgetoverlay.common.Vector2f
import com.norletor.iqwidgetoverlay.widgetpanel.viewmodel.WidgetPanelViewModel

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

import kotlin.coroutines.CoroutineContext

import timber.log.Timber

/**
 * Gap in dp between the error view and the bottom edge of the layout. It is converted to pixels
 * each time an error is shown.
 */
private const val dpBottomMarginErrorView = 60

class WidgetPanelUi(
    context: Context,
    private val viewModel: WidgetPanelViewModel
) : RelativeLayout(context), CoroutineScope {

    /**
     * Parent of the visibility collection. Completing or cancelling it stops that collection and
     * runs the cleanup registered in init.
     */
    private val job: CompletableJob = Job()

    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    private val widgetPanelView = WidgetPanelView(context)

    init {
        observeViewModel()
        // Starts as GONE until the combined flow emits its first value.
        setVisibility(false)
        addView(widgetPanelView, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
        // Drops the click callback once the scope ends, so later clicks cannot reach the view
        // model.
        job.invokeOnCompletion {
            widgetPanelView.onWidgetTemplateClick = null
            Timber.i("Scope completed.")
        }
        Timber.i("Initialized.")
    }

    /**
     * Hides the panel for any touch that reaches this layout rather than being consumed by a
     * child, then still passes the event to the default handling.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        viewModel.hidePanel()
        return super.onTouchEvent(event)
    }

    private fun observeViewModel() {
        // Collected in this view's scope on Dispatchers.Main, so the visibility and child-view
        // changes run on the UI thread.
        viewModel.isVisibleState
            .onEach {
                setVisibility(it)
                if (!it) {
                    // We've hidden the panel, make sure any errors we had showing are hidden
                    errorView?.let {
                        // Removes only the most recently added error view, since errorView holds a
                        // single reference.
                        removeView(it)
                    }
                }
            }
            .launchIn(this)
        // Passes this layout's own x/y and size; the view model centers the template within that
        // rectangle.
        widgetPanelView.onWidgetTemplateClick = {
            viewModel.addWidgetTemplate(it, Vector2f(x, y), Vector2f(width.toFloat(), height.toFloat()))
        }

        // Network errors get ignore and fix buttons handled by WidgetPanelNetworkErrorCallback;
        // every other error gets a single "got it" button that just removes the view.
        widgetPanelView.onWidgetInstallError = { installError, errorString ->
            val networkErrorView: NetworkErrorView
            if (installError == WidgetPanelInstallError.NETWORK_ERROR) {
                networkErrorView = NetworkErrorView(context).apply {
                    setMessage(errorString, resources.getString(R.string.ignore_button_label), resources.getString(R.string.fix_it_button_label))
                    setCallback(WidgetPanelNetworkErrorCallback(this, this@WidgetPanelUi, errorString))
                }
            } else {
                networkErrorView = NetworkErrorView(context).apply {
                    setMessage(errorString, null, resources.getString(R.string.gotit_button_label))
                    // Hides the ignore button, because this branch has no ignore action.
                    findViewById<View>(R.id.ignoreButton).visibility = GONE
                    setCallback(object : NetworkErrorView.NetworkErrorCallback {
                        override fun onIgnoreButtonClicked() {
                            // Do nothing as we don't support ignore
                        }

                        override fun onFixButtonClicked() {
                            // this@apply is the error view itself, so the "got it" button removes
                            // its own view.
                            this@WidgetPanelUi.removeView(this@apply)
                        }
                    })
                }
            }
            errorView = networkErrorView
            // Convert the dp margin to pixels, rounded to the nearest pixel
            val margin = (dpBottomMarginErrorView.toDouble() * context.resources.displayMetrics.density + 0.5f).toInt()
            val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                addRule(ALIGN_PARENT_BOTTOM)
                addRule(CENTER_HORIZONTAL)
                // At density 2.0 the margin is 60 × 2 + 0.5 = 120.5, truncated to 120 px; at
                // density 1.5 it is 90.5, giving 90 px.
                bottomMargin = margin
            }
            addView(networkErrorView, params)
        }
    }

    /**
     * Boolean overload of View.setVisibility; false maps to GONE, so the hidden panel takes no
     * layout space.
     */
    private fun setVisibility(isVisible: Boolean) {
        val visibilityValue = if (isVisible) VISIBLE else GONE
        setVisibility(visibilityValue)
        Timber.i("Set visibility to $visibilityValue (isVisible=$isVisible).")
    }

    /**
     * Set each time an error is shown, and read when the panel hides so that the view can be
     * removed.
     */
    private var errorView: NetworkErrorView? = null

    private var inputReceiver: SMARTInputReceiver? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        registerInputReceiver()
    }

    private fun registerInputReceiver() {
        // Limits delivered input events to the home key.
        val inputEventFilter = InputEventFilter.Builder().addKeyCode(KeyEvent.KEYCODE_HOME).build()
        // If create returns null, no input receiver is registered, but the home-button broadcast
        // receiver below is still registered.
        inputReceiver = SMARTInputReceiver.create(context)?.apply {
            register(viewModel, inputEventFilter)
        }
        registerHomeButtonPressedReceiver()
    }

    private fun registerHomeButtonPressedReceiver() {
        val intentFilter = IntentFilter(homeButtonPressedAction)
        // The view model's receiver calls hidePanel whenever this action is broadcast.
        context.registerReceiver(viewModel.homeButtonInputReceiver, intentFilter)
    }

    override fun onDetachedFromWindow() {
        // Unregisters before super, mirroring the registration after super in onAttachedToWindow.
        unregisterInputReceiver()
        super.onDetachedFromWindow()
    }

    private fun unregisterInputReceiver() {
        inputReceiver?.unregister(viewModel)
        unregisterHomeButtonPressedReceiver()
    }

    private fun unregisterHomeButtonPressedReceiver() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so attach and detach must stay paired.
        context.unregisterReceiver(viewModel.homeButtonInputReceiver)
    }

    companion object {
        private const val homeButtonPressedAction = "com.norletor.enw.kapp.homeScreenButtonPressed"
    }
}
