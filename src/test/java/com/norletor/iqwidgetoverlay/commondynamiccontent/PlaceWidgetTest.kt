/*
 * Follows a widget from the template click to its place on the page: the annotation sent to the
 * page, the install, the loaded notice, the report events and the no-touch region it holds. It
 * also checks the on-screen input region of a single WidgetUi. A third test covers SDK 26 with no
 * free no-touch region: a toast window appears instead of a placed widget, and the toast's scope
 * can be ended after dismissal. Tests that wait on report events use waitUntil, because those
 * events come from other threads.
 */
package com.norletor.iqwidgetoverlay.commondynamiccontent

import android.graphics.Rect
import android.graphics.Region
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.google.gson.JsonParser
import com.norletor.commondynamiccontentlib.models.WidgetConfiguration
import com.norletor.homescreen.ui.commonviews.ErrorMessageView
import com.norletor.iqwidgetoverlay.Main
import com.norletor.iqwidgetoverlay.R
import com.norletor.iqwidgetoverlay.application
import com.norletor.iqwidgetoverlay.clickTimerTemplate
import com.norletor.iqwidgetoverlay.commondynamiccontent.api.CDC_PAGE_ID_DEFAULT
import com.norletor.iqwidgetoverlay.commondynamiccontent.data.AnnotationStructure
import com.norletor.iqwidgetoverlay.commondynamiccontent.data.Geometry
import com.norletor.iqwidgetoverlay.commondynamiccontent.data.LPP2Dot0Annotation
import com.norletor.iqwidgetoverlay.commondynamiccontent.data.Transform
import com.norletor.iqwidgetoverlay.commondynamiccontent.ui.CommonDynamicContentUi
import com.norletor.iqwidgetoverlay.commondynamiccontent.ui.WidgetUi
import com.norletor.iqwidgetoverlay.commondynamiccontent.viewmodel.WidgetViewModel
import com.norletor.iqwidgetoverlay.page
import com.norletor.iqwidgetoverlay.registerStandIns
import com.norletor.iqwidgetoverlay.startOverlayService
import com.norletor.iqwidgetoverlay.toast.factory.ToastComponent
import com.norletor.iqwidgetoverlay.waitUntil
import com.norletor.iqwidgetoverlay.widgetpanel.ui.WidgetPanelUi
import com.norletor.iqwidgetoverlay.window
import com.norletor.iqwidgetoverlay.windows
import com.norletor.stubs.StandIns
import com.norletor.widgetinputregion.WidgetInputRegionManager
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PlaceWidgetTest {
    private lateinit var standIns: StandIns

    @Before
    fun setUp() {
        standIns = registerStandIns()
    }

    /**
     * True once the report service has an event with that name, in any position.
     */
    private fun tracked(event: String) = standIns.reportService.events.any { it.getString("event_name") == event }

    @Test
    fun clickedTemplateIsPlacedCentredInstalledLoadedAndTracked() {
        startOverlayService()
        clickTimerTemplate()

        // The script text is addAnnotations(...) with the arguments inside; wrapping them in
        // brackets lets Gson parse them as one array.
        val script = page.scripts.single { it.startsWith("addAnnotations(") }
        val args = JsonParser.parseString("[${script.removePrefix("addAnnotations(").removeSuffix(")")}]").asJsonArray
        assertEquals(CDC_PAGE_ID_DEFAULT, args[1].asString)
        // The annotation is sent as a JSON string rather than an object, so it is parsed a second
        // time.
        val annotation = JsonParser.parseString(args[0].asJsonArray[0].asString).asJsonObject
        val transform = annotation["geometry"].asJsonObject["transform"].asJsonObject
        val panel = window<WidgetPanelUi>()
        // The 320 x 200 template is centred on the panel: tx is the panel's centre x minus 160,
        // and ty its centre y minus 100.
        assertEquals(
            listOf(panel.x + panel.width / 2f - 160f, panel.y + panel.height / 2f - 100f),
            listOf(transform["tx"].asFloat, transform["ty"].asFloat)
        )
        val id = annotation["id"].asString
        // The clicked template is installed once, by id and version.
        assertEquals(listOf("org.example.widgets.timer" to "1.0.0"), standIns.dynamicContent.installed.map { it.id to it.widgetVersion })
        // The page is told the widget has loaded, with the same id as the annotation.
        assertEquals(
            "onWidgetLoaded({\"id\":\"$id\",\"type\":\"org.example.widgets.timer\",\"version\":\"1.0.0\"})",
            page.scripts.single { it.startsWith("onWidget") }
        )
        waitUntil { tracked("WidgetAddedToOverlay") }

        // The widget holds its region until the page removes it.
        assertEquals(1, standIns.noTouch.regions.size)
        // Called without idling; waitUntil below runs the looper until the removal is reported.
        page.callFromPage("removeAnnotations", "[[\"$id\"], \"$CDC_PAGE_ID_DEFAULT\"]")
        waitUntil { tracked("WidgetRemovedFromOverlay") }
        // Removal frees the region.
        assertEquals(0, standIns.noTouch.regions.size)
    }

    @Test
    fun widgetTakesItsInputRegionWhereItSitsOnTheScreen() {
        val regions = mutableListOf<Region>()
        startOverlayService()
        // The content window starts below the status bar.
        val content = window<CommonDynamicContentUi>()
        // Records each region added and answers a fixed id, so the test sees the region WidgetUi
        // asks for.
        val inputRegions = object : WidgetInputRegionManager(content) {
            override fun addWidgetInputRegion(newRegion: Region) = "r1".also { regions += newRegion }
        }
        val annotation = LPP2Dot0Annotation(
            "ImageAnnotation", Geometry(Transform(100f, 100f, 1f, 1f)), AnnotationStructure("img", 200f, 100f),
            WidgetConfiguration("w1", "org.example.widgets.timer", "1.0.0", null), "w1"
        )
        // The scope is cancelled at once, since only the region asked for during construction is
        // checked.
        WidgetUi(content, inputRegions, null, WidgetViewModel(annotation, {}, {})).cancel()
        // The 200 x 100 widget at (100, 100) lands at y 124: its 100 plus the content window's
        // 24-pixel offset from the screen top.
        assertEquals(listOf(Rect(100, 124, 300, 224)), regions.map { it.bounds })
    }

    @Test
    fun withNoFreeNoTouchRegionOnSdk26TheTemplateShowsAToastUntilGotIt() {
        val service = startOverlayService()
        // With no free no-touch regions, placing the widget cannot take one.
        standIns.noTouch.capacity = 0
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is changed only around the click and restored in finally, so a failing click
        // does not leave it at 26 for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 26)
        try {
            clickTimerTemplate()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }

        val toast = window<ErrorMessageView>()
        // The toast stands its margin above the bottom of the screen.
        val params = toast.layoutParams as WindowManager.LayoutParams
        // Bottom and centre gravity, with y set to the bottom margin from resources, keeps the
        // toast that far above the screen's bottom edge.
        assertEquals(
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL to application.resources.getDimensionPixelSize(R.dimen.toast_margin_bottom),
            params.gravity to params.y
        )
        val texts = listOf(R.id.messageTextView, R.id.errorDescriptionTextView).map { toast.findViewById<TextView>(it).text.toString() }
        // The message can sit in either text view, so both are checked.
        assertTrue(texts.toString(), application.getString(R.string.no_more_widgets_can_be_added) in texts)
        // No annotation is sent to the page when no region is free.
        assertTrue(page.scripts.none { it.startsWith("addAnnotations(") })
        // The positive button removes the toast window.
        toast.findViewById<View>(R.id.commondialogs_positive_button).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(windows.none { it is ErrorMessageView })
        // Ending the toast's scope afterwards leaves the dismissed toast alone rather than crash.
        val crashes = mutableListOf<Throwable>()
        // Exceptions thrown on this thread while the scope ends are collected rather than failing
        // the test at once; the handler is reset in finally.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            // Reads the service's widgetOverlay, then its toastComponent, by reflection, and
            // cancels the toast's ui scope after the toast is gone.
            ReflectionHelpers.getField<ToastComponent>(ReflectionHelpers.getField<Main>(service.get(), "widgetOverlay"), "toastComponent").ui.cancel()
            ShadowLooper.idleMainLooper()
        } finally {
            Thread.currentThread().uncaughtExceptionHandler = null
        }
        assertEquals(emptyList<Throwable>(), crashes)
    }
}
