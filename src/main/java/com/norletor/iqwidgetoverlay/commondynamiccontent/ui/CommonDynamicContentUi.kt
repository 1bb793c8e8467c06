/*
 * Hosts the dynamic content page in a transparent, non-scrolling WebView and keeps a map of live
 * widgets keyed by each annotation's widgetConfig.id. The page calls back through a JavaScript
 * interface into the view model's invoke. The view model turns those messages into ApiEvents, and
 * observeApiEvents dispatches them to create, update or destroy widgets or to change their hit
 * paths. Widgets are built through WidgetFactory and registered with the page API, and they are
 * torn down by cancelling their UI scope. Touch and back-key input is forwarded to the widgets.
 * Whether any widget exists decides whether the view model is in the touch-enabled or the
 * touch-disabled state.
 */
package com.norletor.iqwidgetoverlay.commondynamiccontent.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Build
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.google.gson.Gson
import com.norletor.commondynamiccontentlib.CDCUrls
import com.norletor.commondynamiccontentlib.WidgetsUser
import com.norletor.commonframework.input.SMARTNoTouchRegionManager
import com.norletor.iqwidgetoverlay.R
import com.norletor.iqwidgetoverlay.analytics.Analytics
import com.norletor.iqwidgetoverlay.common.Vector2f
import com.norletor.iqwidgetoverlay.commondynamiccontent.api.CommonDynamicContentApi
import com.norletor.iqwidgetoverlay.commondynamiccontent.data.LPP2Dot0Annotation
import com.norletor.iqwidgetoverlay.commondynamiccontent.factory.WidgetComponent
import com.norletor.iqwidgetoverlay.commondynamiccontent.factory.WidgetFactory
import com.norletor.iqwidgetoverlay.commondynamiccontent.viewmodel.CommonDynamicContentViewModel
import com.norletor.iqwidgetoverlay.commondynamiccontent.viewmodel.WidgetViewModel
import com.norletor.widgetinputregion.WidgetInputRegionManager
import java.util.MissingResourceException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import timber.log.Timber

/**
 * Name under which invokeListener is exposed to the page's JavaScript in loadIndexUrlOnce.
 */
const val CDC_JS_INJECTION_OBJECT = "NB"

class CommonDynamicContentUi(
    private val applicationContext: Context,
    private val scope: CoroutineScope,
    gson: Gson,
    private val widgetFactory: WidgetFactory,
    private val viewModel: CommonDynamicContentViewModel,
    private val showErrorMessage: (title: String, message: String) -> Unit,
    private val analytics: Analytics,
) : WebView(applicationContext), CoroutineScope {

    /**
     * This job backs the CoroutineScope interface on the main dispatcher. The flows below are
     * launched in the injected scope instead, so cancelling this job does not stop them.
     */
    private val job: CompletableJob = Job()

    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    private val inputRegionManager = WidgetInputRegionManager(this)
    /**
     * If WidgetsUser fails to construct, the failure is logged and rethrown, so construction of
     * this whole view fails with it.
     */
    private val widgetsUser = try {
        WidgetsUser(applicationContext, scope)
    } catch (e: Exception) {
        Timber.e("Application was not signed properly.")
        throw e
    }
    private val cdcUrls = CDCUrls(applicationContext, scope)
    private val cdcApi =
        CommonDynamicContentApi(this.context, scope, this, gson)
    /**
     * Created once and reused each time the index page is loaded.
     */
    private val invokeListener = InvokeListener()
    /**
     * Holds the first url loaded so that destroyAllWidgets can load it again.
     */
    private var indexUrl = ""
    /**
     * While this is true, loadIndexUrlOnce rejects every url. Only destroyAllWidgets resets it.
     */
    private var isIndexUrlLoaded = false
    /**
     * Keyed by widgetConfig.id. Whether it is empty decides whether touch input is forwarded to
     * widgets and which touch state the view model is in.
     */
    private val widgetMap = HashMap<String, WidgetComponent>()

    init {

        // Touch starts disabled because no widget exists yet. createWidget enables it.
        viewModel.disableTouch()

        configureWebView()

        observeViewModel()

        // When the injected scope's job completes, every widget input region is removed at once.
        // The !! throws if that scope has no Job in its context.
        scope.coroutineContext[Job]!!.invokeOnCompletion {
            inputRegionManager.removeAllWidgetInputRegions()
        }

        Timber.i("Initialized.")
    }

    private val paint = Paint()
    private val screenRect = Rect()

    @Suppress("DEPRECATION")
    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        settings.run {
            domStorageEnabled = true
            allowFileAccess = true
            allowFileAccessFromFileURLs = true
            allowUniversalAccessFromFileURLs = true
            allowContentAccess = true
            javaScriptEnabled = true
            defaultTextEncodingName = "utf-8"

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                safeBrowsingEnabled = false
            }

            setSupportZoom(false)
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }

        setLayerType(View.LAYER_TYPE_NONE, null)
        settings.builtInZoomControls = false
        webViewClient = WebViewClient()
        webChromeClient = WebChromeClient()

        // Remote debugging of page content is turned on only when the app is flagged debuggable.
        // The setting applies to every WebView in the process.
        val isDebugBuild = (applicationContext.applicationInfo.flags
                and ApplicationInfo.FLAG_DEBUGGABLE) != 0

        if (isDebugBuild) {
            setWebContentsDebuggingEnabled(true)
        }

        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
        isScrollContainer = false
        setBackgroundColor(Color.TRANSPARENT)

    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(
        event: MotionEvent
    ): Boolean {
        // The WebView still receives the event, but this method returns false, so the event is
        // reported as unconsumed whatever the page did.
        super.onTouchEvent(event)

        // While widgets exist, every touch action first requests touch focus. DOWN then passes the
        // point in view coordinates to every widget, and UP notifies every widget. Other actions
        // such as MOVE are not forwarded.
        if (widgetMap.isNotEmpty()) {
            viewModel.enableTouchFocus()

            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    widgetMap.forEach { (_, widget) ->
                        widget.viewModel.widgetPointerDown(Vector2f(event.x, event.y))
                    }
                }

                MotionEvent.ACTION_UP -> {
                    widgetMap.forEach { (_, widget) ->
                        widget.viewModel.widgetPointerUp()
                    }
                }
            }
        }
        return false
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        val result = super.onKeyUp(keyCode, event)

        // Back always deselects every widget on the page. It also returns the view model to the
        // touch-enabled state, but only when widgets exist.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (widgetMap.isNotEmpty()) {
                viewModel.enableTouch()
            }

            cdcApi.deselectAllWidgets()
        }

        return result
    }

    /**
     * Together with overScrollBy and scrollTo below, this keeps the view's scroll offset from
     * changing through these calls.
     */
    override fun computeScroll() {
        // Scrolling is disabled for this view
    }

    override fun overScrollBy(
        deltaX: Int,
        deltaY: Int,
        scrollX: Int,
        scrollY: Int,
        scrollRangeX: Int,
        scrollRangeY: Int,
        maxOverScrollX: Int,
        maxOverScrollY: Int,
        isTouchEvent: Boolean
    ): Boolean {
        // Scrolling is disabled for this view
        return false
    }

    override fun scrollTo(x: Int, y: Int) {
        // Scrolling is disabled for this view
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
    }

    private fun observeViewModel() {
        // Only the first non-null url is loaded. Later emissions reach loadIndexUrlOnce, which
        // logs them and drops them.
        cdcUrls.indexUri
            .filterNotNull()
            .onEach { loadIndexUrlOnce(it) }
            .launchIn(scope)

        // GONE rather than INVISIBLE, so the hidden view also takes no layout space.
        viewModel.isOverlayHiddenState
            .onEach { this@CommonDynamicContentUi.visibility = if (it) GONE else VISIBLE }
            .launchIn(scope)

        // These widgets go straight to createWidget, without the existence check that
        // AddAnnotations applies first.
        viewModel.newWidget
            .onEach { createWidget(it) }
            .launchIn(scope)

        // An outside tap gets the same handling as the back key in onKeyUp.
        viewModel.outsidePointerDownEvent
            .onEach {
                if (widgetMap.isNotEmpty()) {
                    viewModel.enableTouch()
                }
                cdcApi.deselectAllWidgets()
            }
            .launchIn(scope)

        observeApiEvents()
    }

    private fun observeApiEvents() {
        viewModel.apiEvent
            .onEach { event ->
                when (event) {

                    is CommonDynamicContentViewModel.ApiEvent.Ready -> {
                        // The page API receives the view model's current locale code.
                        cdcApi.ready(viewModel.localeCode)
                    }

                    is CommonDynamicContentViewModel.ApiEvent.AddWidgetToUser -> {
                        // The event's fields go to WidgetsUser. No widget is created on the
                        // overlay here.
                        widgetsUser.addWidgetToUser(
                            event.widgetId,
                            event.version,
                            event.width,
                            event.height,
                            event.data
                        )
                    }

                    is CommonDynamicContentViewModel.ApiEvent.AddAnnotations -> {
                        // This acts as an upsert. For example, with ids [a, b] and only a in the
                        // map, a is updated and b is created.
                        for (annotation in event.annotations) {
                            if (widgetMap.containsKey(annotation.widgetConfig.id)) {
                                updateWidget(annotation)
                            } else {
                                createWidget(annotation)
                            }
                        }
                    }

                    is CommonDynamicContentViewModel.ApiEvent.UpdateAnnotations -> {
                        Timber.v("update widget event received")
                        // Each id is expected to be in the map. For an unknown id, updateWidget
                        // throws, and the exception leaves this onEach and fails the collecting
                        // coroutine.
                        event.annotations.forEach { updateWidget(it) }
                    }

                    is CommonDynamicContentViewModel.ApiEvent.RemoveAnnotations -> {
                        // destroyWidget logs unknown ids and skips them.
                        event.widgetIds.forEach { destroyWidget(it) }
                    }

                    is CommonDynamicContentViewModel.ApiEvent.AddHitPaths -> {
                        addHitPaths(event.widgetId, event.hitPaths)
                    }

                    is CommonDynamicContentViewModel.ApiEvent.RemoveHitPaths -> {
                        removeHitPaths(event.widgetId, event.hitPathIds)
                    }

                    is CommonDynamicContentViewModel.ApiEvent.InsufficientArgumentsError -> {
                        // These three error and warning events are only logged. Nothing else in
                        // the view changes.
                        Timber.w(
                            "Insufficient arguments. Expected ${event.expectedSize} arguments, " +
                                    "but received ${event.actualSize} arguments in: " +
                                    "${event.message.methodName}(${event.message.argsList})"
                        )
                    }

                    is CommonDynamicContentViewModel.ApiEvent.UnknownMethodNameError -> {
                        Timber.w(
                            "Unknown method name received \"${event.message.methodName}" +
                                    "(${event.message.argsList})\". Ignoring."
                        )
                    }

                    is CommonDynamicContentViewModel.ApiEvent.JunkMessageWarning -> {
                        Timber.w(
                            "Ignoring junk message: \"${event.message.methodName}" +
                                    "(${event.message.argsList})\""
                        )
                    }
                }
            }.launchIn(scope)
    }

    /**
     * Its method is called from page JavaScript on a WebView background thread, not on the main
     * thread. It wraps each call in an InvokeMessage for the view model.
     */
    private inner class InvokeListener {
        @Suppress("UNUSED")
        @JavascriptInterface
        fun invoke(methodName: String, argsList: String) {
            // A failure is logged with the method name and arguments, then rethrown to the calling
            // side.
            try {
                viewModel.invoke(
                    CommonDynamicContentViewModel.InvokeMessage(
                        methodName,
                        argsList
                    )
                )
            } catch (e: Exception) {
                Timber.e("Failed to invoke method:  $methodName($argsList)")
                throw e
            }
        }
    }

    private fun loadIndexUrlOnce(url: String) {
        // Any second url is refused while the flag is set, even if it matches the loaded one.
        if (isIndexUrlLoaded) {
            Timber.e("Url must be loaded once, but url was already loaded: $url")
            return
        }

        // The url is loaded and the interface attached in the same step, so the interface is set
        // up only when a page is loaded through this method.
        loadUrl(url)
        addJavascriptInterface(invokeListener, CDC_JS_INJECTION_OBJECT)
        indexUrl = url
        isIndexUrlLoaded = true

        Timber.d("Loaded url: $url")
    }

    private fun createWidget(ann: LPP2Dot0Annotation) {
        // Each widget gets its own no-touch region manager, and create may return null.
        val versionSpecificRegionManager = SMARTNoTouchRegionManager.create(
            applicationContext, this
        )

        // A null manager stops creation only on API level O (26), where an error message is shown
        // instead. On other versions the widget is built with a null manager, and WidgetUi then
        // skips all no-touch work.
        if (versionSpecificRegionManager == null && Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            notifyUnavailableNoTouchRegions(ann.widgetConfig.type)
            return
        }

        // The page API receives the annotation before the component is built and stored.
        cdcApi.addAnnotation(ann)

        val widgetComponent = widgetFactory.build(
            this, ann,
            inputRegionManager, versionSpecificRegionManager
        )

        val widgetId = ann.widgetConfig.id
        // A map entry that already has this id is overwritten.
        widgetMap += widgetId to widgetComponent
        viewModel.enableTouch()


        Timber.i("Widget '$widgetId' created.")

        // The widget's type is sent as widgetId, and its config id is sent as annotationId.
        analytics.trackWidgetAddedToOverlay(
            widgetId = ann.widgetConfig.type,
            annotationId = widgetId
        )

    }

    private fun notifyUnavailableNoTouchRegions(widgetType: String) {
        Timber.e("Cannot create $widgetType widget instance, no available NoTouch regions.")

        // The first string is shown as the title and the second as the message.
        showErrorMessage(
            applicationContext.getString(R.string.no_more_widgets_can_be_added),
            applicationContext.getString(R.string.delete_one_to_add_another_widget)
        )
    }

    /**
     * Unlike destroyWidget, an unknown id here is an error. It throws MissingResourceException
     * with the id as the key.
     */
    private fun updateWidget(ann: LPP2Dot0Annotation) {
        val widgetId = ann.widgetConfig.id

        val widget = widgetMap[widgetId]
        if (widget == null) {
            Timber.e("Widget not in map, cannot update.")
            throw MissingResourceException(
                "Widget not in map, cannot update.", "WidgetComponent", widgetId
            )
        }

        // Only the widget's view model receives the new annotation. The page API is not called,
        // unlike in createWidget.
        widget.viewModel.updateAnnotation(ann)

        Timber.i("Widget '$widgetId' updated.")
    }

    private fun destroyWidget(widgetId: String) {
        val widget = widgetMap[widgetId]
        if (widget == null) {
            Timber.w("Could not destroy widget, unrecognized widget id: $widgetId")
            return
        }

        // The entry is removed first, so the emptiness check below sees the new size. Cancelling
        // the UI scope runs WidgetUi's cleanup, which removes its input region and layout
        // listener.
        widgetMap -= widgetId
        widget.ui.cancel()

        // Removing the last widget returns the view model to touch-disabled, the same state set in
        // init.
        if (widgetMap.isEmpty()) {
            viewModel.disableTouch()
        }

        Timber.i("Widget '$widgetId' destroyed.")

        // The type is read from the widget's initial annotation, not from any later update.
        analytics.trackWidgetRemovedFromOverlay(
            widgetId = widget.viewModel.initialAnnotation.widgetConfig.type,
            annotationId = widgetId,
        )
    }

    /**
     * The keys are copied to a list first because destroyWidget removes entries from the map
     * during the loop. After that the page is blanked and the stored index url is loaded again.
     */
    fun destroyAllWidgets() {
        widgetMap.keys.toList().forEach { destroyWidget(it) }

        // clear out existing html content
        loadUrl("about:blank")

        // Clearing the flag lets loadIndexUrlOnce accept the stored url once more and attach the
        // interface again.
        isIndexUrlLoaded = false
        loadIndexUrlOnce(indexUrl)

        Timber.i("All widgets destroyed.")
    }

    private fun addHitPaths(widgetId: String, hitPaths: List<WidgetViewModel.KeyedHitPath>) {
        // The widget is looked up once for each hit path, so a missing widget logs one warning per
        // hit path.
        hitPaths.forEach { keyedHitPath ->
            val widget = widgetMap[widgetId]
            if (widget == null) {
                Timber.w(
                    "Widget '$widgetId' does not exist. Could not add hitpath " +
                            "'${keyedHitPath.id}'."
                )
                return@forEach
            }

            widget.viewModel.addHitPath(keyedHitPath)

            Timber.i(
                "Added hitpath '${keyedHitPath.id}' " +
                        "to widget '$widgetId':  $keyedHitPath."
            )
        }
    }

    private fun removeHitPaths(widgetId: String, hitPathIds: List<String>) {
        // As in addHitPaths, a missing widget logs one warning per id.
        hitPathIds.forEach { hitPathId ->
            val widget = widgetMap[widgetId]
            if (widget == null) {
                Timber.w(
                    "Widget '$widgetId' does not exist. Could not add hitpath '$hitPathId'."
                )
                return@forEach
            }

            widget.viewModel.removeHitPath(hitPathId)

            Timber.i("Removed hitpath '$hitPathId' from widget '$widgetId'.")
        }
    }
}
