/*
 * Checks the page-message parsing of CommonDynamicContentViewModel on its own, by feeding it
 * InvokeMessages and collecting the ApiEvents they produce. One test traces hit-path SVG parsing,
 * including relative commands and junk. The other covers short argument lists and unknown method
 * names.
 */
package com.norletor.iqwidgetoverlay.commondynamiccontent.viewmodel

import com.google.gson.Gson
import com.norletor.iqwidgetoverlay.common.Area2i
import com.norletor.iqwidgetoverlay.common.Vector2f
import com.norletor.iqwidgetoverlay.commondynamiccontent.viewmodel.CommonDynamicContentViewModel.ApiEvent
import com.norletor.iqwidgetoverlay.commondynamiccontent.viewmodel.CommonDynamicContentViewModel.InvokeMessage
import com.norletor.iqwidgetoverlay.commondynamiccontent.viewmodel.WidgetViewModel.HitPathCommand
import com.norletor.iqwidgetoverlay.commondynamiccontent.viewmodel.WidgetViewModel.KeyedHitPath
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class CommonDynamicContentViewModelTest {
    /**
     * The view model gets empty flows and no-op callbacks, since only apiEvent is read.
     */
    private fun apiEvents(vararg messages: InvokeMessage): List<ApiEvent> = runBlocking {
        val viewModel = CommonDynamicContentViewModel(
            Gson(), emptyFlow(), "en_US", emptyFlow(), emptyFlow(), {}, {}, {}, { Area2i(0, 0, 0, 0) }
        )
        // UNDISPATCHED starts collecting before the first invoke; take stops after one event per
        // message, so await only returns if every message yields an event.
        val events = async(start = CoroutineStart.UNDISPATCHED) { viewModel.apiEvent.take(messages.size).toList() }
        messages.forEach { viewModel.invoke(it) }
        events.await()
    }

    /**
     * Wraps a path as the single hit path, keyed "body", of widget w1.
     */
    private fun hitPath(path: String) = InvokeMessage("addHitPaths", """["w1", [{"key":"body","path":"$path"}]]""")

    @Test
    fun hitPathSvgTakesRelativeAfterAbsoluteAndTurnsBadCommandsOrMissingCoordinatesIntoJunk() {
        // C is not an accepted command, so the whole message becomes a junk warning.
        val badCommand = hitPath("M10 20 C1 2 L5 5")
        // L with only an x is missing a coordinate, which is also junk.
        val missingY = hitPath("M10 20 L30")

        // Commas and spaces both separate numbers. l5 5 from (10, 20) gives (15, 25), L30 40 is
        // absolute, m-10 0.5 from (30, 40) gives (20, 40.5), and Z closes the path.
        assertEquals(
            listOf(
                ApiEvent.AddHitPaths("w1", listOf(KeyedHitPath("body", listOf(
                    HitPathCommand.MoveTo(Vector2f(10f, 20f)),
                    HitPathCommand.LineTo(Vector2f(15f, 25f)),
                    HitPathCommand.LineTo(Vector2f(30f, 40f)),
                    HitPathCommand.MoveTo(Vector2f(20f, 40.5f)),
                    HitPathCommand.Close
                )))),
                ApiEvent.JunkMessageWarning(badCommand),
                ApiEvent.JunkMessageWarning(missingY)
            ),
            apiEvents(hitPath("M10,20 l5 5 L30 40 m-10 0.5 Z"), badCommand, missingY)
        )
    }

    @Test
    fun invokeReportsTooFewArgumentsWithSizesAndUnknownMethods() {
        // Each error carries the expected count, then the received one: 4 and 3 for
        // addWidgetToUser, 2 and 1 for removeAnnotations.
        assertEquals(
            listOf(
                ApiEvent.InsufficientArgumentsError(InvokeMessage("addWidgetToUser", "[\"w\", \"1.0\", {}]"), 4, 3),
                ApiEvent.InsufficientArgumentsError(InvokeMessage("removeAnnotations", "[[]]"), 2, 1),
                ApiEvent.UnknownMethodNameError(InvokeMessage("launchRockets", "[1, 2]"))
            ),
            apiEvents(
                InvokeMessage("addWidgetToUser", "[\"w\", \"1.0\", {}]"),
                InvokeMessage("removeAnnotations", "[[]]"),
                InvokeMessage("launchRockets", "[1, 2]")
            )
        )
    }
}
