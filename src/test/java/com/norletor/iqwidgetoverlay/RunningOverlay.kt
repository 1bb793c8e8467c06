/*
 * Shared helpers for Robolectric tests that run the overlay service and inspect what it shows. A
 * test registers the StandIns before any app code runs, starts the service, then reads the windows
 * held by the shadow window manager and drives the views found in them. Most helpers end by idling
 * the main looper, so posted work has run before the next assertion. waitUntil is for work that
 * other threads answer. forgetEventManager resets the process-wide EventManager between tests.
 */
package com.norletor.iqwidgetoverlay

import android.app.Application
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import android.view.WindowManager
import com.norletor.commondynamiccontentlib.ui.WidgetPanelView
import com.norletor.commondynamiccontentshared.models.WidgetSize
import com.norletor.commondynamiccontentshared.models.WidgetTemplate
import com.norletor.commonframework.metrics.EventManager
import com.norletor.iqwidgetoverlay.commondynamiccontent.ui.CommonDynamicContentUi
import com.norletor.iqwidgetoverlay.widgetpanel.ui.WidgetPanelUi
import com.norletor.stubs.PageShadowWebView
import com.norletor.stubs.StandIns
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers

/**
 * The application with every stand-in registered; register it before anything of the app runs.
 */
fun registerStandIns(setUpDevice: Boolean = true): StandIns =
    StandIns.register(RuntimeEnvironment.getApplication()).also { if (setUpDevice) it.setUpDevice() }

/**
 * The Robolectric application of the current test; each test gets a new one.
 */
val application: Application get() = RuntimeEnvironment.getApplication()

/**
 * The overlay windows, in the order they were added.
 */
val windows: List<View>
    get() = Shadow.extract<ShadowWindowManagerImpl>(application.getSystemService(WindowManager::class.java)).views

/**
 * Throws unless exactly one overlay window has type T, so a second window of the same type fails
 * the lookup rather than one being picked.
 */
inline fun <reified T : View> window(): T = windows.filterIsInstance<T>().single()

/**
 * Runs the main looper until the condition holds, letting other threads (network, Rx) answer.
 */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    // The deadline is checked only after the looper has run and the condition was tried, so even a
    // zero timeout tries the condition once; past the deadline, check throws
    // IllegalStateException.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        ShadowLooper.idleMainLooper()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "Timed out waiting" }
        // The short sleep gives other threads time to post their results before the looper runs
        // again.
        Thread.sleep(10)
    }
}

/**
 * WidgetOverlayService as Android runs it: created and started once, with Main built.
 */
fun startOverlayService(): ServiceController<WidgetOverlayService> =
    Robolectric.buildService(WidgetOverlayService::class.java).create().startCommand(0, 1).also {
        // The start uses flags 0 and start id 1; idling runs the work the service posts during
        // create and start before the caller looks at its windows.
        ShadowLooper.idleMainLooper()
    }

/**
 * The start commands sent to the overlay service since the last call.
 */
fun overlayStarts(): List<Intent> = generateSequence { shadowOf(application).nextStartedService }
    .filter { it.component?.className == WidgetOverlayService::class.java.name }.toList()

/**
 * The page in the dynamic content web view.
 */
val page: PageShadowWebView get() = Shadow.extract(window<CommonDynamicContentUi>())

/**
 * The widget panel in the panel window.
 */
val widgetPanelView: WidgetPanelView
    get() = window<WidgetPanelUi>().let { ui -> (0 until ui.childCount).map(ui::getChildAt) }.filterIsInstance<WidgetPanelView>().single()

/**
 * The rows of one of the panel's lists in adapter order, after laying the panel out as a shown
 * panel would be.
 */
fun rows(panel: View, listId: Int): List<View> {
    val list = panel.findViewById<RecyclerView>(listId)
    // A fixed-size list takes adapter changes on the next frame; this stands in for it.
    list.requestLayout()
    // The panel is measured at exactly 840 x 1200 and laid out at the origin, so the list's
    // children are only the rows its layout manager places in that area.
    panel.measure(View.MeasureSpec.makeMeasureSpec(840, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY))
    panel.layout(0, 0, 840, 1200)
    // Child order need not match adapter order, so the children are sorted by adapter position.
    return (0 until list.childCount).map(list::getChildAt).sortedBy(list::getChildAdapterPosition)
}

/**
 * EventManager is one per process, bound from the application that first asked for it; forgetting
 * it gives the next application its own, as each start of the display's process would.
 */
fun forgetEventManager() = ReflectionHelpers.setStaticField(EventManager::class.java, "eventManagerInstance", null)

/**
 * The user clicks the catalogue's Timer 1.0.0 as a template in the widget panel.
 */
fun clickTimerTemplate() {
    // The handler is set by the running overlay, so the service has to be started first, and the
    // !! throws otherwise. The tests' placement maths subtracts half of this 320 x 200 size.
    widgetPanelView.onWidgetTemplateClick!!(
        WidgetTemplate("template-1", "org.example.widgets.timer", "1.0.0", "{}", "Timer", null, WidgetSize(320f, 200f), emptyList())
    )
    // Runs the work the click posts, so the placement's scripts are already sent when the caller
    // looks.
    ShadowLooper.idleMainLooper()
}
