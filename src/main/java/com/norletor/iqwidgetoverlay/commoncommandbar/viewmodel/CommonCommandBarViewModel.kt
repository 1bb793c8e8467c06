/*
 * Keeps widget panel state as StateFlows: bar visibility with width, the foreground package,
 * whether the panel button is visible, and whether the panel itself is visible. The UI's listener
 * callbacks call the setters, which change the private flows. Read-only views and mapped flows
 * expose derived values, such as the bar width and whether the iQ player is in the foreground.
 */
package com.norletor.iqwidgetoverlay.commoncommandbar.viewmodel

import com.norletor.commoncommandbar.buttons.enums.ButtonState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map

class CommonCommandBarViewModel {
    private val defaultVisibility: CommonCommandBarVisibility.Hidden = CommonCommandBarVisibility.Hidden
    private val _commonCommandBarVisibilityState = MutableStateFlow<CommonCommandBarVisibility>(defaultVisibility)
    /**
     * Hidden maps to 0f and Visible maps to its own width.
     */
    val commonCommandBarWidth: Flow<Float> =
        _commonCommandBarVisibilityState.map { visibility ->
            when (visibility) {
                CommonCommandBarVisibility.Hidden -> 0f
                is CommonCommandBarVisibility.Visible -> visibility.width
            }
        }

    private val _foregroundPackageState = MutableStateFlow<ForegroundPackage>(ForegroundPackage.Unknown)
    val foregroundPackageState: StateFlow<ForegroundPackage> = _foregroundPackageState
    private val iqPlayerPackageName = "com.norletor.notebookplayer"
    private val iqSignInPackageName = "com.norletor.smartsignin"
    /**
     * False while the package is still Unknown, and true only when the name exactly matches the
     * player package name.
     */
    val isiQPlayerForegroundState: Flow<Boolean> = foregroundPackageState.map { foregroundPackage ->
        foregroundPackage is ForegroundPackage.Known && foregroundPackage.packageName == iqPlayerPackageName
    }

    val widgetPanelButtonId = "button_widget_panel"
    private val _isWidgetPanelButtonVisibleState = MutableStateFlow(true)
    val isWidgetPanelButtonVisibleState: StateFlow<Boolean> = _isWidgetPanelButtonVisibleState
    private val _isWidgetPanelVisibleState = MutableStateFlow<Boolean>(false)
    val isWidgetPanelVisibleState: StateFlow<Boolean> = _isWidgetPanelVisibleState

    fun setCommonCommandBarVisibility(isVisible: Boolean, ccbWidth: Float) {
        _commonCommandBarVisibilityState.value = CommonCommandBarVisibility.create(isVisible, ccbWidth)
    }

    fun setForegroundPackage(packageName: String) {
        // Every reported name becomes Known, so Unknown holds only before the first report; a
        // switch to the sign-in package also closes the panel.
        _foregroundPackageState.value = ForegroundPackage.Known(packageName)
        if (iqSignInPackageName == packageName) {
            hideWidgetPanel()
        }
    }

    fun showWidgetPanelButton() {
        _isWidgetPanelButtonVisibleState.value = true
    }

    fun hideWidgetPanelButton() {
        _isWidgetPanelButtonVisibleState.value = false
    }

    private fun showWidgetPanel() {
        _isWidgetPanelVisibleState.value = true
    }

    fun hideWidgetPanel() {
        _isWidgetPanelVisibleState.value = false
    }

    /**
     * Only an event for the widget panel button that reports NORMAL opens the panel; a TOGGLED
     * state for that button, or any other button id, closes it. For example, an event for another
     * button while the panel is open hides the panel.
     */
    fun changeButton(buttonId: String, oldButtonState: ButtonState) {
        val isWidgetPanelButtonClicked =
            buttonId == widgetPanelButtonId && oldButtonState == ButtonState.BUTTON_STATE_NORMAL
        if (isWidgetPanelButtonClicked) {
            showWidgetPanel()
        } else {
            hideWidgetPanel()
        }
    }
}
