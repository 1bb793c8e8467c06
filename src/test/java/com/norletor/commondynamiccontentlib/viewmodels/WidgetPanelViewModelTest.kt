/*
 * Tests WidgetPanelViewModel's modes and deletes, with templates a and b saved through
 * standIns.dynamicContent. Guests move between BOARD_WIDGETS and BOARD_PROMPT_LOGIN, and users
 * between USER_WIDGETS and ALL_ONLINE_WIDGETS. Each test builds a guest model and a user model on
 * one SupervisorJob scope on the main dispatcher, and idles the main looper after every call so
 * flows settle before reading. The checked state is the mode, whether the local panel shows, and
 * the ids of the listed widgets.
 */
package com.norletor.commondynamiccontentlib.viewmodels

import com.norletor.commondynamiccontentlib.WidgetsStore
import com.norletor.commondynamiccontentlib.WidgetsUser
import com.norletor.commondynamiccontentlib.utils.NetworkStatus
import com.norletor.commondynamiccontentlib.viewmodels.EPanelInteractionMode.ALL_ONLINE_WIDGETS
import com.norletor.commondynamiccontentlib.viewmodels.EPanelInteractionMode.BOARD_PROMPT_LOGIN
import com.norletor.commondynamiccontentlib.viewmodels.EPanelInteractionMode.BOARD_WIDGETS
import com.norletor.commondynamiccontentlib.viewmodels.EPanelInteractionMode.USER_WIDGETS
import com.norletor.commondynamiccontentshared.models.WidgetCapability
import com.norletor.commondynamiccontentshared.models.WidgetSize
import com.norletor.commondynamiccontentshared.models.WidgetTemplate
import com.norletor.iqwidgetoverlay.application
import com.norletor.iqwidgetoverlay.registerStandIns
import com.norletor.stubs.StandIns
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class WidgetPanelViewModelTest {
    private lateinit var standIns: StandIns
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    @Before
    fun setUp() {
        standIns = registerStandIns()
        // Both templates use dice 2.0.1 and differ only in id and name.
        listOf("a", "b").forEach { standIns.dynamicContent.addTemplate(template(it)) }
    }

    private fun template(id: String) = WidgetTemplate(id, "org.example.widgets.dice", "2.0.1", "{}", id, null, WidgetSize(240f, 240f), emptyList())

    @After
    fun tearDown() = scope.cancel()

    @Test
    fun guestsAndUsersEachMoveBetweenTheirOwnTwoModes() {
        val guest = viewModel(guest = true)
        val user = viewModel(guest = false)
        ShadowLooper.idleMainLooper()
        // Triple of mode, local-panel visibility and listed ids, read after each step.
        fun state(vm: WidgetPanelViewModel) = Triple(vm.interactionMode.value, vm.isLocalWidgetsPanelVisible, vm.widgets.value.map { it.id })

        // Calling the handler for the current mode changes nothing. The guest's online handler
        // gives BOARD_PROMPT_LOGIN with the local panel hidden and no widgets, and the user
        // handler brings a and b back.
        val guestStates = listOf(state(guest)) + listOf(guest::handleUserWidgets, guest::handleAllOnlineWidgets, guest::handleAllOnlineWidgets, guest::handleUserWidgets).map {
            it()
            ShadowLooper.idleMainLooper()
            state(guest)
        }
        assertEquals(
            listOf(
                Triple(BOARD_WIDGETS, true, listOf("a", "b")), Triple(BOARD_WIDGETS, true, listOf("a", "b")),
                Triple(BOARD_PROMPT_LOGIN, false, emptyList()), Triple(BOARD_PROMPT_LOGIN, false, emptyList()),
                Triple(BOARD_WIDGETS, true, listOf("a", "b"))
            ),
            guestStates
        )

        // Edit mode is switched on before the moves; the last assertion shows that switching modes
        // turned it off.
        user.handleEditListClicked()
        // A template added from another device while the online list shows stays out of it.
        val userStates = listOf(state(user)) + listOf(user::handleAllOnlineWidgets, { standIns.dynamicContent.addTemplate(template("c")) }, user::handleUserWidgets).map {
            // Every step, the lambda adding c included, is idled before the state is read.
            it()
            ShadowLooper.idleMainLooper()
            state(user)
        }
        // c shows once the user is back on USER_WIDGETS, so the list is read again on return.
        assertEquals(
            listOf(
                Triple(USER_WIDGETS, true, listOf("a", "b")), Triple(ALL_ONLINE_WIDGETS, false, emptyList()),
                Triple(ALL_ONLINE_WIDGETS, false, emptyList()), Triple(USER_WIDGETS, true, listOf("a", "b", "c"))
            ),
            userStates
        )
        assertEquals(false, user.widgetListEditMode.value)
    }

    @Test
    fun deletesAreRefusedInBoardModesAndRunOneAtATime() {
        val guest = viewModel(guest = true)
        val user = viewModel(guest = false)
        ShadowLooper.idleMainLooper()
        val editing = mutableListOf<Pair<String, Boolean>>()

        // A guest in BOARD_WIDGETS can't delete: its callback never runs.
        guest.deleteTemplate("a") { editing += "guest a" to it }
        // The callback gets true when a delete starts and false when it ends; b's delete, asked
        // while a's runs, is dropped without a callback.
        user.deleteTemplate("a") { editing += "a" to it }
        user.deleteTemplate("b") { editing += "b" to it }
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("a" to true, "a" to false), editing)
        // Only a was removed, so b must be asked for again.
        assertEquals(listOf("b"), standIns.dynamicContent.templates.map { it.id })

        // With nothing else running, the second request for b goes through.
        user.deleteTemplate("b") { editing += "b" to it }
        ShadowLooper.idleMainLooper()
        assertEquals(emptyList<String>(), standIns.dynamicContent.templates.map { it.id })
    }

    private fun viewModel(guest: Boolean): WidgetPanelViewModel {
        // The same capabilities flow goes to both the store and the view model.
        val capabilities = MutableStateFlow(emptyList<WidgetCapability>())
        return WidgetPanelViewModel(
            scope, WidgetsUser(application, scope), WidgetsStore(application, scope, capabilities), capabilities,
            object : WidgetPanelViewModel.SmartIdUserClient {
                override fun isGuestUser() = guest
            },
            false, {}, NetworkStatus.getInstance(application)
        )
    }
}
