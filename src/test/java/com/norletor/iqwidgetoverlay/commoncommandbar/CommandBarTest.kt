/*
 * Checks how the overlay follows the command bar. It covers the panel button it registers,
 * toggling the panel from the bar, narrowing the panel when the bar reports a width, and hiding
 * the button or the content for some foreground packages. The first test drives the running
 * service through CommandBarStandIn messages. The second drives CommonCommandBarViewModel alone,
 * to pin down which button changes open the panel.
 */
package com.norletor.iqwidgetoverlay.commoncommandbar

import android.view.View
import android.view.WindowManager
import com.norletor.commoncommandbar.buttons.enums.ButtonState
import com.norletor.commoncommandbar.ipc.IPCValues
import com.norletor.iqwidgetoverlay.commoncommandbar.viewmodel.CommonCommandBarViewModel
import com.norletor.iqwidgetoverlay.commondynamiccontent.ui.CommonDynamicContentUi
import com.norletor.iqwidgetoverlay.registerStandIns
import com.norletor.iqwidgetoverlay.startOverlayService
import com.norletor.iqwidgetoverlay.widgetpanel.ui.WidgetPanelUi
import com.norletor.iqwidgetoverlay.window
import com.norletor.stubs.CommandBarStandIn
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * Id of the widget panel button, as the overlay registers it with the bar.
 */
private const val BUTTON = "button_widget_panel"

@RunWith(RobolectricTestRunner::class)
class CommandBarTest {
    private lateinit var bar: CommandBarStandIn

    @Before
    fun setUp() {
        bar = registerStandIns().commandBar
    }

    /**
     * Advances the main looper clock by 200 ms and runs whatever is due, so delayed reactions to
     * bar messages also run.
     */
    private fun idle() = ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)

    /**
     * Both readers throw if the bar has no such button, so they also check that the button is
     * registered.
     */
    private fun buttonVisible() = bar.getButton(BUTTON)!!.getBoolean(IPCValues.BUNDLE_KEY_BUTTON_VISIBLE)

    private fun buttonState() = bar.getButton(BUTTON)!!.getString(IPCValues.BUNDLE_KEY_BUTTON_STATE)

    @Test
    fun overlayAddsThePanelButtonAndFollowsTheBar() {
        startOverlayService()
        val panel = window<WidgetPanelUi>()
        val content = window<CommonDynamicContentUi>()
        // 301 must be among the message codes the bar has received once the service has started.
        assertTrue(301 in bar.receivedWhats)
        assertTrue(buttonVisible())
        assertEquals(ButtonState.BUTTON_STATE_NORMAL.name, buttonState())

        // Each button change flips the panel: the first opens it and marks the button toggled, the
        // second closes it and sets the button back to normal.
        bar.sendButtonChange(BUTTON)
        idle()
        assertEquals(View.VISIBLE, panel.visibility)
        assertEquals(ButtonState.BUTTON_STATE_TOGGLED.name, buttonState())
        bar.sendButtonChange(BUTTON)
        idle()
        assertEquals(View.GONE, panel.visibility)
        assertEquals(ButtonState.BUTTON_STATE_NORMAL.name, buttonState())

        val fullWidth = (panel.layoutParams as WindowManager.LayoutParams).width
        // A bar state of true with 120 moves the panel window 120 px right and shrinks it by the
        // same amount; a full width of 840 would become x 120 and width 720.
        bar.sendState(true, 120f)
        idle()
        val narrowed = panel.layoutParams as WindowManager.LayoutParams
        assertEquals(120 to fullWidth - 120, narrowed.x to narrowed.width)

        // For this package, the last message the bar gets is 303 and the button is hidden, while
        // the content window stays shown.
        bar.sendForegroundPackage("com.norletor.notebookplayer")
        idle()
        assertEquals(303, bar.receivedWhats.last())
        assertFalse(buttonVisible())
        assertEquals(View.VISIBLE, content.visibility)

        // For this package the content window is hidden as well.
        bar.sendForegroundPackage("com.norletor.commonsettings")
        idle()
        assertEquals(View.GONE, content.visibility)

        // The launcher brings back both the content window and the button.
        bar.sendForegroundPackage("com.android.launcher")
        idle()
        assertEquals(View.VISIBLE, content.visibility)
        assertTrue(buttonVisible())
    }

    @Test
    fun onlyAClickOnTheNormalPanelButtonOpensThePanelAndSignInClosesIt() {
        val viewModel = CommonCommandBarViewModel()
        // Resets the panel button to normal, reports buttonId as changed from oldState, and
        // returns whether the panel is then open.
        fun afterClick(buttonId: String, oldState: ButtonState): Boolean {
            viewModel.changeButton(BUTTON, ButtonState.BUTTON_STATE_NORMAL)
            viewModel.changeButton(buttonId, oldState)
            return viewModel.isWidgetPanelVisibleState.value
        }

        // Only the panel button changing from normal opens the panel; a change from toggled, or a
        // change of any other button, leaves it closed.
        assertTrue(afterClick(BUTTON, ButtonState.BUTTON_STATE_NORMAL))
        assertFalse(afterClick(BUTTON, ButtonState.BUTTON_STATE_TOGGLED))
        assertFalse(afterClick("button_id_none", ButtonState.BUTTON_STATE_NORMAL))

        // With the panel open, one foreground package keeps it open and the sign-in package closes
        // it.
        viewModel.changeButton(BUTTON, ButtonState.BUTTON_STATE_NORMAL)
        viewModel.setForegroundPackage("com.norletor.smartink")
        assertTrue(viewModel.isWidgetPanelVisibleState.value)
        viewModel.setForegroundPackage("com.norletor.smartsignin")
        assertFalse(viewModel.isWidgetPanelVisibleState.value)
    }
}
