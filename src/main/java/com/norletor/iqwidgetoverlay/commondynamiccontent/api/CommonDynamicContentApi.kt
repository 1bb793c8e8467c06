/*
 * Drives a JavaScript dynamic-content page inside a WebView by building command strings, mostly
 * with Gson-serialized arguments, and running them through evaluateJavascript. ready sets the
 * display flags, sends the host info and then registers a single page sized to the WebView. It
 * switches to that page and pushes the page's bounds and viewport. addAnnotation later serializes
 * annotations with Gson and passes them to a WidgetAnnotationLoader for that same page ID.
 * Evaluation callbacks do nothing except log.
 */
package com.norletor.iqwidgetoverlay.commondynamiccontent.api

import android.content.Context
import android.graphics.Rect
import android.webkit.WebView

import com.google.gson.Gson
import com.norletor.commondynamiccontentlib.WidgetAnnotationLoader
import com.norletor.iqwidgetoverlay.common.Area2i
import com.norletor.iqwidgetoverlay.commondynamiccontent.data.LPP2Dot0Annotation
import com.norletor.smartid.client.SmartIdUserClient

import kotlinx.coroutines.CoroutineScope

import timber.log.Timber

/**
 * Local definition of the page ID used to initialise and interact with the common dynamic content page.
 */
const val CDC_PAGE_ID_DEFAULT = "12bb802f-9ba8-438b-bae8-d708c1a14e84"

/**
 * A custom interface used to expose native Common Dynamic Content APIs.
 */
class CommonDynamicContentApi(
    private val applicationContext: Context,
    scope: CoroutineScope,
    private val webView: WebView,
    private val gson: Gson,
) {
    /**
     * Shares the WebView and the coroutine scope passed to this class, and takes an empty list as
     * its last argument. It receives the annotations that addAnnotation sends.
     */
    private val widgetAnnotationLoader = WidgetAnnotationLoader(applicationContext, webView, scope, listOf())

    /**
     * Data class defining the host info for the dynamic content library.
     */
    data class HostInfo(
        val locale: String = "default",
    )

    /**
     * Data class defining the page info for the dynamic content library.
     */
    data class PageInfo(
        val bounds: Rect,
        val viewport: Rect,
        val screenshade: Rect? = null
    )

    /**
     * Required initialisation function for the common dynamic content library.
     *
     * This will add a single page, initialise the viewport, and wire up JS interactions.
     *
     * @param localeCode The locale code for the dynamic content library.
     */
    fun ready(localeCode: String = "default") {
        // The display flags are sent before onReady, and the context menu is shown only when the
        // user is not a guest.
        setWidgetsShouldShowShadow(true)
        enableHitShadow(true)
        showUserContextMenu(SmartIdUserClient.IsGuestUser(applicationContext).not())
        onReady(HostInfo(localeCode))

        // Both areas use the WebView's width and height as measured at this moment. A view that
        // has not been laid out yet reports 0 for both.
        val pageBounds = Area2i(0, 0, webView.width, webView.height)
        val viewport = Area2i(0, 0, webView.width, webView.height)
        // Area2i values are copied into android.graphics.Rect because PageInfo holds Rect, and
        // screenshade stays null.
        addPage(
            PageInfo(
                Rect(pageBounds.left, pageBounds.top, pageBounds.right, pageBounds.bottom),
                Rect(viewport.left, viewport.top, viewport.right, viewport.bottom),
            ),
            CDC_PAGE_ID_DEFAULT
        )
        // This runs after addPage so that it switches to the ID just registered. Bounds and
        // viewport are then sent again, this time as Gson-serialized Area2i rather than Rect.
        changePage(CDC_PAGE_ID_DEFAULT)
        updatePageBounds(pageBounds, CDC_PAGE_ID_DEFAULT)
        updateViewport(viewport, CDC_PAGE_ID_DEFAULT)
    }

    /**
     * Wraps the annotation's JSON in a one-element list for the default page. Any exception from
     * serializing or loading is logged and not rethrown.
     */
    fun addAnnotation(ann: LPP2Dot0Annotation) {
        try {
            Timber.d("Adding annotation: ${ann.widgetConfig.id}")
            val json = gson.toJson(ann)
            widgetAnnotationLoader.addAnnotations(listOf(json), CDC_PAGE_ID_DEFAULT, null)
            Timber.i("Annotation added.")
        } catch (ex: Exception) {
            Timber.e("Error while adding an annotation.")
            ex.printStackTrace()
        }
    }

    fun deselectAllWidgets() {
        val cmd = "deselectAllWidgets();"
        webView.evaluateJavascript(cmd) { Timber.i("Successfully evaluated $cmd") }
    }

    private fun onReady(hostInfo: HostInfo) {
        Timber.d("onReady with hostInfo: $hostInfo")
        // hostInfo is placed inline as a JSON object, for example onReady({"locale":"default"}).
        val cmd = "onReady(${gson.toJson(hostInfo)})"
        webView.evaluateJavascript(cmd) { Timber.i("Successfully evaluated $cmd") }
    }

    private fun addPage(pageInfo: PageInfo, pageId: String) {
        // pageInfo is placed inline as JSON and pageId is wrapped in double quotes, giving a call
        // like addPage({...}, "id");
        val cmd = "addPage(${gson.toJson(pageInfo)}, \"${pageId}\");"
        webView.evaluateJavascript(cmd) { Timber.i("Successfully evaluated $cmd") }
    }

    private fun changePage(pageId: String) {
        val cmd = "changePage(\"$pageId\");"
        webView.evaluateJavascript(cmd) { Timber.i("Successfully evaluated $cmd") }
    }

    private fun updatePageBounds(bounds: Area2i, pageId: String) {
        val cmd = "updatePageBounds(${gson.toJson(bounds)}, \"$pageId\");"
        webView.evaluateJavascript(cmd) { Timber.i("Successfully evaluated $cmd") }
    }

    private fun updateViewport(viewport: Area2i, pageId: String) {
        val cmd = "updateViewport(${gson.toJson(viewport)}, \"$pageId\");"
        webView.evaluateJavascript(cmd) { Timber.i("Successfully evaluated $cmd") }
    }

    private fun showGrid(show: Boolean) {
        val cmd = "showGrid($show);"
        webView.evaluateJavascript(cmd) {}
    }

    private fun showTouchTrails(show: Boolean) {
        val cmd = "showTouchTrails($show);"
        webView.evaluateJavascript(cmd) {}
    }

    private fun setWidgetsShouldShowShadow(show: Boolean) {
        // A Kotlin Boolean is written out as true or false, which JavaScript reads as its own
        // boolean literals.
        val cmd = "setWidgetsShouldShowShadow($show);"
        webView.evaluateJavascript(cmd) {}
    }

    private fun enableHitShadow(enable: Boolean) {
        val cmd = "enableHitShadow($enable);"
        webView.evaluateJavascript(cmd) {}
    }

    private fun showUserContextMenu(show: Boolean) {
        val cmd = "showUserContextMenu($show);"
        webView.evaluateJavascript(cmd) {}
    }
}
