package com.norletor.iqwidgetoverlay.widgetpanel.ui

import com.norletor.homescreen.ui.commonviews.NetworkErrorView

/**
 * Handles the buttons of the network error view shown in the widget panel.
 * */
class WidgetPanelNetworkErrorCallback (
    private val view: NetworkErrorView,
    private val host: WidgetPanelUi,
    private val errorString: String) : NetworkErrorView.NetworkErrorCallback {
    override fun onIgnoreButtonClicked() {
        host.removeView(view)
    }
    override fun onFixButtonClicked() {
        host.removeView(view)
        //starting intent of settings in wifi menu
        val mIntent =
            host.context.packageManager.getLaunchIntentForPackage("com.norletor.commonsettings")
        // Null when the settings package isn't installed; then nothing starts, though the error
        // view was already removed.
        mIntent?.apply {
            // Swaps the launch action for the Wi-Fi settings action.
            action = "android.settings.WIFI_SETTINGS"
            addCategory("com.norletor.category.SETTINGS")
            host.context.startActivity(mIntent)
        }
    }
}
