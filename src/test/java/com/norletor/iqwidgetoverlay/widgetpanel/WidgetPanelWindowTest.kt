/*
 * Checks the widget panel window end to end under Robolectric. The panel opens when the command
 * bar reports its button, and it closes on a touch, on the Home key or on the home-screen
 * broadcast. An install error shows a banner, which its buttons or closing the panel remove.
 * Through WidgetPanelViewModel alone, the panel is visible only when requested while the overlay
 * is shown and no player is in front. Events reach the app through the standIns registered before
 * each test, and idle() runs the main looper so posted UI changes land before each assert.
 */
package com.norletor.iqwidgetoverlay.widgetpanel

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.norletor.commondynamiccontentlib.models.WidgetPanelInstallError
import com.norletor.homescreen.ui.commonviews.NetworkErrorView
import com.norletor.iqwidgetoverlay.R
import com.norletor.iqwidgetoverlay.application
import com.norletor.iqwidgetoverlay.registerStandIns
import com.norletor.iqwidgetoverlay.startOverlayService
import com.norletor.iqwidgetoverlay.widgetPanelView
import com.norletor.iqwidgetoverlay.widgetpanel.ui.WidgetPanelUi
import com.norletor.iqwidgetoverlay.widgetpanel.viewmodel.WidgetPanelViewModel
import com.norletor.iqwidgetoverlay.window
import com.norletor.stubs.StandIns
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The package whose launcher activity must resolve before the fix button of a network error opens
 * Wi-Fi settings.
 */
private const val SETTINGS = "com.norletor.commonsettings"

@RunWith(RobolectricTestRunner::class)
class WidgetPanelWindowTest {
    /**
     * Kept from registerStandIns so the tests can send command bar button changes and key presses.
     */
    private lateinit var standIns: StandIns

    @Before
    fun setUp() {
        standIns = registerStandIns()
    }

    /**
     * Direct children only, in index order; banner() searches them for the error view added to the
     * panel.
     */
    private val ViewGroup.children get() = (0 until childCount).map { getChildAt(it) }

    /**
     * Runs the main-looper tasks due within 200 ms of simulated time, so the panel's visibility
     * changes land before each assert.
     */
    private fun idle() = ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)

    @Test
    fun panelOpensWithTheButtonAndClosesOnTouchBesideHomeKeyAndHomeBroadcast() {
        startOverlayService()
        val panel = window<WidgetPanelUi>()
        // The panel starts hidden until its button is reported.
        assertEquals(View.GONE, panel.visibility)

        // Each way of closing is tried after the button has reopened the panel. The first is a
        // down event at the panel window's bottom-right pixel, the second the Home key and the
        // third the home-screen broadcast.
        listOf(
            { panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, panel.width - 1f, panel.height - 1f, 0)) },
            { standIns.input.press(KeyEvent.KEYCODE_HOME) },
            { application.sendBroadcast(Intent("com.norletor.enw.kapp.homeScreenButtonPressed")) },
        ).forEach { close ->
            standIns.commandBar.sendButtonChange("button_widget_panel")
            idle()
            assertEquals(View.VISIBLE, panel.visibility)
            close()
            idle()
            assertEquals(View.GONE, panel.visibility)
        }
    }

    @Test
    fun installErrorsShowABannerThatItsButtonsOrClosingThePanelRemove() {
        startOverlayService()
        val panel = window<WidgetPanelUi>()
        // The callback the panel view exposes for install errors; it must be set once the service
        // has started, or the !! throws.
        val showError = widgetPanelView.onWidgetInstallError!!
        // singleOrNull gives null both when no banner is present and when there are two, so a
        // duplicate banner makes click throw.
        fun banner() = panel.children.filterIsInstance<NetworkErrorView>().singleOrNull()
        fun click(buttonId: Int) = banner()!!.findViewById<View>(buttonId).performClick()

        // A network error's banner goes away on ignore.
        showError(WidgetPanelInstallError.NETWORK_ERROR, "offline")
        click(R.id.ignoreButton)
        assertNull(banner())

        // Fix removes the banner even when no settings launcher resolves, but then no activity is
        // started.
        showError(WidgetPanelInstallError.NETWORK_ERROR, "offline")
        click(R.id.fixButton)
        assertNull(banner())
        assertNull(shadowOf(application).nextStartedActivity)

        // Makes a launcher activity in SETTINGS resolvable, so the next fix has somewhere to go.
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(SETTINGS)
        shadowOf(application.packageManager).addResolveInfoForIntent(launcher, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = SETTINGS
                name = "$SETTINGS.Main"
            }
        })
        showError(WidgetPanelInstallError.NETWORK_ERROR, "offline")
        click(R.id.fixButton)
        assertNull(banner())
        val started = shadowOf(application).nextStartedActivity
        // Fix now starts an activity with the Wi-Fi settings action, in the settings package.
        assertEquals("android.settings.WIFI_SETTINGS" to SETTINGS, started.action to started.component?.packageName)

        // An unknown error's banner hides the ignore button, leaving only fix, which removes the
        // banner.
        showError(WidgetPanelInstallError.UNKNOWN_ERROR, "try later")
        assertEquals(View.GONE, banner()!!.findViewById<View>(R.id.ignoreButton).visibility)
        click(R.id.fixButton)
        assertNull(banner())

        // The panel was never opened in this test, so two button presses open it and then close
        // it, and the closing removes the banner.
        showError(WidgetPanelInstallError.UNKNOWN_ERROR, "try later")
        repeat(2) {
            standIns.commandBar.sendButtonChange("button_widget_panel")
            idle()
        }
        assertNull(banner())
    }

    @Test
    fun panelShowsOnlyWhenRequestedWithOverlayShownAndNoPlayerInFront() {
        // Builds the view model from three constant flows and records which of the first two
        // lambdas it calls: true for the first, false for the second, null if neither ran.
        fun panelAndButton(overlayHidden: Boolean, requested: Boolean, playerInFront: Boolean): Pair<Boolean, Boolean?> {
            var buttonVisible: Boolean? = null
            val viewModel = WidgetPanelViewModel(
                flowOf(overlayHidden), flowOf(requested), flowOf(playerInFront),
                { buttonVisible = true }, { buttonVisible = false }, {}
            )
            // Pairs the first isVisibleState value with whatever the lambdas set by then.
            return runBlocking { viewModel.isVisibleState.first() } to buttonVisible
        }

        // Only with the overlay shown, the panel requested and no player in front is the panel
        // visible. The button stays visible unless the overlay is hidden or a player is in front.
        assertEquals(true to true, panelAndButton(overlayHidden = false, requested = true, playerInFront = false))
        assertEquals(false to true, panelAndButton(overlayHidden = false, requested = false, playerInFront = false))
        assertEquals(false to false, panelAndButton(overlayHidden = true, requested = true, playerInFront = false))
        assertEquals(false to false, panelAndButton(overlayHidden = false, requested = true, playerInFront = true))
    }
}
