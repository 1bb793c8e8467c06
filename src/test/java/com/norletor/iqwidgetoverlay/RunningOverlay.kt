package com.norletor.iqwidgetoverlay

import android.app.Application
import android.content.Intent
import android.view.View
import android.view.WindowManager
import com.norletor.commondynamiccontentlib.ui.WidgetPanelView
import com.norletor.commondynamiccontentshared.models.WidgetSize
import com.norletor.commondynamiccontentshared.models.WidgetTemplate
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

/**
 * The application with every stand-in registered; register it before anything of the app runs.
 */
fun registerStandIns(setUpDevice: Boolean = true): StandIns =
    StandIns.register(RuntimeEnvironment.getApplication()).also { if (setUpDevice) it.setUpDevice() }

val application: Application get() = RuntimeEnvironment.getApplication()

/**
 * The overlay windows, in the order they were added.
 */
val windows: List<View>
    get() = Shadow.extract<ShadowWindowManagerImpl>(application.getSystemService(WindowManager::class.java)).views

inline fun <reified T : View> window(): T = windows.filterIsInstance<T>().single()

/**
 * Runs the main looper until the condition holds, letting other threads (network, Rx) answer.
 */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        ShadowLooper.idleMainLooper()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "Timed out waiting" }
        Thread.sleep(10)
    }
}

/**
 * WidgetOverlayService as Android runs it: created and started once, with Main built.
 */
fun startOverlayService(): ServiceController<WidgetOverlayService> =
    Robolectric.buildService(WidgetOverlayService::class.java).create().startCommand(0, 1).also {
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
 * The user clicks the catalogue's Timer 1.0.0 as a template in the widget panel.
 */
fun clickTimerTemplate() {
    widgetPanelView.onWidgetTemplateClick!!(
        WidgetTemplate("template-1", "org.example.widgets.timer", "1.0.0", "{}", "Timer", null, WidgetSize(320f, 200f), emptyList())
    )
    ShadowLooper.idleMainLooper()
}
