/*
 * Connects the command bar service and the view model in both directions. Listener callbacks from
 * the bar pass button events, bar visibility with width, and the foreground package into the view
 * model. Three view-model flows are combined and pushed back as the widget panel button's
 * visibility and toggled state. The work runs in a scope tied to a private job on the main
 * dispatcher, and the persistent listeners are unregistered when that job completes or is
 * cancelled.
 */
package com.norletor.iqwidgetoverlay.commoncommandbar.ui

import android.content.Context

import com.norletor.commoncommandbar.CommonCommandBarManager
import com.norletor.commoncommandbar.ICommonCommandBar
import com.norletor.commoncommandbar.ICommonCommandBarListener
import com.norletor.commoncommandbar.ICommonCommandBarPackageListener
import com.norletor.commoncommandbar.ICommonCommandBarStateListener
import com.norletor.commoncommandbar.buttons.ButtonChangeEvent
import com.norletor.commoncommandbar.buttons.enums.ButtonState
import com.norletor.iqwidgetoverlay.commoncommandbar.viewmodel.CommonCommandBarViewModel

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn

import timber.log.Timber

class CommonCommandBarUi(
    private val context: Context,
    private val viewModel: CommonCommandBarViewModel
) : CoroutineScope {
    /**
     * Parent of the observing coroutine; its completion triggers the listener cleanup set up in
     * init.
     */
    private val job: CompletableJob = Job()
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    private val commonCommandBar: ICommonCommandBar = CommonCommandBarManager(context)

    private val commonCommandBarButtonListener: CommonCommandBarListener = CommonCommandBarListener()

    /**
     * Forwards bar visibility and width so the view model can derive a width, which is 0 while the
     * bar is hidden.
     */
    private val commonCommandBarStateListener = ICommonCommandBarStateListener { isVisible, ccbWidth ->
        Timber.d("isVisible = $isVisible, ccb width = $ccbWidth")
        viewModel.setCommonCommandBarVisibility(isVisible, ccbWidth)
    }

    private val foregroundPackageListener = ICommonCommandBarPackageListener { packageName ->
        Timber.d("foreground package = $packageName")
        viewModel.setForegroundPackage(packageName)
    }

    /**
     * The property initializers above run first, so the listeners exist before they are registered
     * here, and the button is added before the observer sets its visibility or state.
     */
    init {
        commonCommandBar.addButton(viewModel.widgetPanelButtonId)

        registerListeners()
        observeViewModel()

        job.invokeOnCompletion {
            unregisterAllListeners()
            Timber.i("Completed.")
        }
        Timber.i("Initialized.")
    }

    private fun observeViewModel() {
        // Reruns whenever any of the three inputs changes. Button visibility is always applied,
        // but the toggled state is left alone while the iQ player package is in the foreground.
        // For example, if the player is in the foreground and the panel becomes visible, only
        // setButtonVisibility is called.
        combine(
            viewModel.isiQPlayerForegroundState,
            viewModel.isWidgetPanelButtonVisibleState,
            viewModel.isWidgetPanelVisibleState
        ) { isiQPlayerForeground, isWidgetPanelButtonVisible, isWidgetPanelVisible ->
            setWidgetPanelButtonVisibility(isWidgetPanelButtonVisible)
            if (!isiQPlayerForeground) {
                setWidgetPanelButtonState(isWidgetPanelVisible)
            }
        }
            .launchIn(this)
    }

    private fun setWidgetPanelButtonVisibility(isVisible: Boolean) {
        commonCommandBar.setButtonVisibility(viewModel.widgetPanelButtonId, isVisible)
        Timber.i("Set widget panel button isVisible = $isVisible")
    }

    private fun setWidgetPanelButtonState(isToggled: Boolean) {
        commonCommandBar.setButtonState(viewModel.widgetPanelButtonId, isToggled.toButtonState())
        Timber.i("Set widget panel button isToggled = $isToggled")
    }

    private fun Boolean.toButtonState(): ButtonState {
        return if (this) ButtonState.BUTTON_STATE_TOGGLED else ButtonState.BUTTON_STATE_NORMAL
    }

    private fun registerListeners() {
        commonCommandBar.registerPersistent(context, commonCommandBarButtonListener)
        commonCommandBar.registerPersistent(context, commonCommandBarStateListener)
        commonCommandBar.registerPersistent(context, foregroundPackageListener)
        Timber.i("Registered listeners.")
    }

    private fun unregisterAllListeners() {
        commonCommandBar.unregisterPersistentListeners(context)
        Timber.i("Unregistered listeners.")
    }

    private inner class CommonCommandBarListener : ICommonCommandBarListener {
        /**
         * Forwards every button event, including events for other button ids, so the view model
         * decides whether to show or hide the panel.
         */
        override fun onButtonStateChanged(buttonChangeEvent: ButtonChangeEvent) {
            viewModel.changeButton(buttonChangeEvent.getButtonId(), buttonChangeEvent.getState())
        }
    }
}
