/*
 * Drives the JavaScript bridge of the dynamic content page as the page itself would, calling named
 * methods with a JSON array of arguments. It checks the scripts sent back, the no-touch regions
 * widgets take and the templates added. pageAnnotation and placeWidgetFromPage build the page's
 * calls, so other tests can place a widget the same way. The second test shows that malformed
 * calls only log warnings and leave the bridge working.
 */
package com.norletor.iqwidgetoverlay.commondynamiccontent

import android.graphics.Rect
import android.util.Log
import com.norletor.commondynamiccontentshared.CDCServiceClient
import com.norletor.iqwidgetoverlay.application
import com.norletor.iqwidgetoverlay.commondynamiccontent.api.CDC_PAGE_ID_DEFAULT
import com.norletor.iqwidgetoverlay.commondynamiccontent.ui.CommonDynamicContentUi
import com.norletor.iqwidgetoverlay.page
import com.norletor.iqwidgetoverlay.registerStandIns
import com.norletor.iqwidgetoverlay.startOverlayService
import com.norletor.iqwidgetoverlay.window
import com.norletor.stubs.StandIns
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

/**
 * An annotation as the page sends it: a 200 x 100 timer at (tx, 100), unscaled.
 */
internal fun pageAnnotation(id: String, tx: Int = 100) =
    """{"type":"ImageAnnotation","geometry":{"transform":{"tx":$tx,"ty":100,"sx":1,"sy":1}},""" +
        """"structure":{"imageResourceId":"img","width":200,"height":100},""" +
        """"widgetConfig":{"id":"$id","type":"org.example.widgets.timer","version":"1.0.0"},"id":"$id"}"""

/**
 * Idles the main looper with 100 ms on the clock, so the overlay's reaction, including delayed
 * work, runs before the caller asserts.
 */
internal fun callPage(methodName: String, argsList: String) {
    page.callFromPage(methodName, argsList)
    ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
}

/**
 * The page adds a widget at (100, 100), places it and gives it one hit path.
 */
internal fun placeWidgetFromPage(id: String, hitPath: String) {
    // Each annotation call passes the annotation list and the page id; the hit path is stored
    // under the key "body", which removeHitPaths later names.
    callPage("addAnnotations", "[[${pageAnnotation(id)}], \"$CDC_PAGE_ID_DEFAULT\"]")
    callPage("updateAnnotations", "[[${pageAnnotation(id)}], \"$CDC_PAGE_ID_DEFAULT\"]")
    callPage("addHitPaths", "[\"$id\", [{\"key\":\"body\",\"path\":\"$hitPath\"}]]")
}

@RunWith(RobolectricTestRunner::class)
class PageBridgeTest {
    private lateinit var standIns: StandIns

    @Before
    fun setUp() {
        standIns = registerStandIns()
    }

    /**
     * One entry per no-touch region, in the map's value order; a null entry or region gives null.
     */
    private fun noTouchBounds() = standIns.noTouch.regions.values.map { it?.region?.bounds }

    @Test
    fun pageIsLoadedOnceAndItsCallsDriveWidgetsAndTheService() {
        startOverlayService()
        // After start, the page holds the index URI of the dynamic content service.
        assertEquals(standIns.dynamicContent.indexUri, page.lastLoadedUrl)
        // The page navigates away, then the service connects again with the same index.
        window<CommonDynamicContentUi>().loadUrl("about:blank")
        // Dropping the service to null and handing back the same one must not load the index
        // again, so the page stays on about:blank.
        val client = CDCServiceClient.getInstance(application).serviceClient
        val service = client.value
        client.value = null
        ShadowLooper.idleMainLooper()
        client.value = service
        ShadowLooper.idleMainLooper()
        assertEquals("about:blank", page.lastLoadedUrl)

        // Cleared so the list holds only what onReady makes the overlay send.
        page.scripts.clear()
        callPage("onReady", "[]")
        // onReady makes the overlay send these eight scripts in this order; the fourth is the
        // page's own onReady, with a JSON object that starts with the locale.
        assertEquals(
            listOf("setWidgetsShouldShowShadow", "enableHitShadow", "showUserContextMenu", "onReady",
                "addPage", "changePage", "updatePageBounds", "updateViewport"),
            page.scripts.map { it.substringBefore("(") }
        )
        assertTrue(page.scripts[3], page.scripts[3].startsWith("onReady({\"locale\":\""))

        // The 50 x 40 hit path at the widget's (100, 100) gives a region of 100..150 by 100..140;
        // moving tx to 200 shifts it to 200..250.
        placeWidgetFromPage("w1", "M0 0 L50 0 L50 40 L0 40 Z")
        assertEquals(listOf(Rect(100, 100, 150, 140)), noTouchBounds())
        callPage("updateAnnotations", "[[${pageAnnotation("w1", tx = 200)}], \"$CDC_PAGE_ID_DEFAULT\"]")
        assertEquals(listOf(Rect(200, 100, 250, 140)), noTouchBounds())
        // Without hit paths the no-touch region is the whole widget.
        callPage("removeHitPaths", "[\"w1\", [\"body\"]]")
        // The whole 200 x 100 widget at (200, 100) gives 200..400 by 100..200.
        assertEquals(listOf(Rect(200, 100, 400, 200)), noTouchBounds())
        // Removing the annotation frees its region.
        callPage("removeAnnotations", "[[\"w1\"], \"$CDC_PAGE_ID_DEFAULT\"]")
        assertEquals(emptyList<Rect>(), noTouchBounds())

        // The arguments are id, version, size and data; the data object is kept as its JSON text
        // and the size as floats.
        callPage("addWidgetToUser", """["org.example.widgets.dice", "2.0.1", {"width":240,"height":120}, {"faces":6}]""")
        val template = standIns.dynamicContent.templates.single()
        assertEquals(listOf("org.example.widgets.dice", "2.0.1", "{\"faces\":6}", 240f, 120f),
            listOf(template.widgetId, template.widgetVersion, template.data, template.size.width, template.size.height))
    }

    @Test
    fun callsWithTooFewArgumentsUnknownNamesOrJunkPathsOnlyWarn() {
        startOverlayService()
        placeWidgetFromPage("w1", "M0 0 L50 0 L50 40 L0 40 Z")
        val scripts = page.scripts.toList()

        // One argument where two are expected, because the page id is left out.
        callPage("addAnnotations", "[[${pageAnnotation("w2")}]]")
        callPage("launchRockets", "[]")
        // C is not accepted in a hit path, so the message is ignored as junk.
        callPage("addHitPaths", "[\"w1\", [{\"key\":\"body\",\"path\":\"M0 0 C9 9 L9\"}]]")

        val warnings = ShadowLog.getLogs().filter { it.type == Log.WARN }.map { it.msg }
        assertTrue(warnings.toString(), warnings.any { it.startsWith("Insufficient arguments. Expected 2 arguments, but received 1") })
        assertTrue(warnings.toString(), warnings.any { it.startsWith("Unknown method name received \"launchRockets") })
        assertTrue(warnings.toString(), warnings.any { it.startsWith("Ignoring junk message: \"addHitPaths") })
        // None of these calls sends a script or changes the region of w1.
        assertEquals(scripts, page.scripts)
        assertEquals(listOf(Rect(100, 100, 150, 140)), noTouchBounds())
        // The bridge still answers afterwards.
        callPage("removeAnnotations", "[[\"w1\"], \"$CDC_PAGE_ID_DEFAULT\"]")
        assertEquals(emptyList<Rect>(), noTouchBounds())
    }
}
