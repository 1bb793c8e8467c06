/*
 * Checks, under Robolectric, which message codes CommonCommandBarState sends to the bar object
 * registered in setUp, and the button Bundles the bar keeps. sent clears the recorded whats, runs
 * the given sends, and idles the main looper so queued messages arrive before the list is read.
 * The first test shows that pushState sends only the client's own buttons, adding codes 202, 206
 * and SET_THEME when its second flag is true, while the global button goes only through
 * pushGlobalButtonsState. The second test shows that unknown ids send nothing and that a standard
 * button is added (301) on its first change and updated (303) after. The third test shows
 * DefaultValues switching from shifting to minimizing once the global minimize setting is 1, with
 * the dark theme in both cases.
 */
package com.norletor.commoncommandbar.persistence

import android.os.Messenger
import android.provider.Settings
import com.norletor.commoncommandbar.buttons.ButtonInfo
import com.norletor.commoncommandbar.buttons.enums.ButtonState
import com.norletor.commoncommandbar.ipc.IPCValues
import com.norletor.iqwidgetoverlay.application
import com.norletor.iqwidgetoverlay.registerStandIns
import com.norletor.stubs.CommandBarStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

private const val BUTTON = "button_widget_panel"

@RunWith(RobolectricTestRunner::class)
class CommonCommandBarStateTest {
    private lateinit var bar: CommandBarStandIn
    private lateinit var messenger: Messenger

    @Before
    fun setUp() {
        bar = registerStandIns().commandBar
        messenger = Messenger(bar.asBinder())
    }

    /**
     * Clearing first makes each returned list hold only the whats caused by send.
     */
    private fun sent(send: () -> Unit): List<Int> {
        bar.receivedWhats.clear()
        send()
        ShadowLooper.idleMainLooper()
        return bar.receivedWhats.toList()
    }

    @Test
    fun pushStateReplaysLockFlagsAndOwnButtonsWhileGlobalButtonsGoSeparately() {
        val state = CommonCommandBarState(application, true, "app")
        state.addButton(null, BUTTON)
        state.addButton(null, ButtonInfo.ButtonInfoBuilder("custom").withVisible(true).build())

        // Only "custom" is sent as 301; BUTTON is global, so pushState leaves it out and getButton
        // stays null.
        assertEquals(listOf(201, 350, 301), sent { state.pushState(messenger, false, false) })
        assertEquals(listOf(201, 350, 202, 206, IPCValues.SET_THEME, 301), sent { state.pushState(messenger, true, false) })
        assertEquals("BUTTONS_LOCK_NONE", bar.lockState)
        assertNull(bar.getButton(BUTTON))

        // The global path sends 201 and then 301 for BUTTON, with the visibility it was added
        // with.
        assertEquals(listOf(201, 301), sent { state.pushGlobalButtonsState(messenger) })
        assertEquals(true, bar.getButton(BUTTON)!!.getBoolean(IPCValues.BUNDLE_KEY_BUTTON_VISIBLE))
    }

    @Test
    fun unknownButtonsAreRefusedAndAStandardOneIsAddedOnItsFirstChange() {
        val state = CommonCommandBarState(application, true, "app")

        assertEquals(emptyList<Int>(), sent {
            state.addButton(messenger, "unknown")
            state.setButtonVisibility(messenger, "unknown", true)
            state.setButtonState(messenger, "unknown", ButtonState.BUTTON_STATE_TOGGLED)
        })
        // The first state change of a standard button sends 301 (add) rather than 303, and later
        // changes send 303.
        assertEquals(listOf(301), sent { state.setButtonState(messenger, BUTTON, ButtonState.BUTTON_STATE_TOGGLED) })
        assertEquals(listOf(303), sent { state.setButtonVisibility(messenger, BUTTON, false) })
        assertEquals(ButtonState.BUTTON_STATE_TOGGLED.name, bar.getButton(BUTTON)!!.getString(IPCValues.BUNDLE_KEY_BUTTON_STATE))
    }

    @Test
    fun withoutMetaDataTheBarShiftsUnlessTheSystemAllowsMinimizing() {
        val shift = DefaultValues(application)
        // Values are read when DefaultValues is built, so this setting changes only the object
        // built after it.
        Settings.Global.putInt(application.contentResolver, "Command Bar minimize for external apps", 1)
        val minimize = DefaultValues(application)

        assertEquals(listOf(true, false, "CCBThemeDark"), listOf(shift.isVisible, shift.isMinimizable, shift.theme))
        assertEquals(listOf(false, true, "CCBThemeDark"), listOf(minimize.isVisible, minimize.isMinimizable, minimize.theme))
    }
}
