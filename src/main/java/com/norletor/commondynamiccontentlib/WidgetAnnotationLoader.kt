package com.norletor.commondynamiccontentlib

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.webkit.WebView
import com.google.gson.Gson
import com.norletor.commondynamiccontentlib.interfaces.AppWidgetExtractCommand
import com.norletor.commondynamiccontentlib.models.WidgetConfiguration
import com.norletor.commondynamiccontentservice.internal.ICDCResults
import com.norletor.commondynamiccontentservice.internal.ICommonDynamicContentService
import com.norletor.commondynamiccontentshared.CDCServiceClient
import com.norletor.commondynamiccontentshared.models.WidgetCapability
import com.norletor.commondynamiccontentshared.models.WidgetSourceReference
import com.norletor.commondynamiccontentshared.models.isSupportedByHostCapabilities
import com.norletor.commondynamiccontentshared.utils.isValidReplacementFor
import com.norletor.commondynamiccontentshared.utils.parseVersion
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Non UI class responsible for loading the widgets annotations
 * */
@ExperimentalCoroutinesApi
internal class WidgetAnnotationLoader(context: Context,
                                      private val cdcWebView: WebView,
                                      scope: CoroutineScope,
                                      private val hostCapabilities: List<WidgetCapability>) {

    // Scope of the coroutines, running on the main dispatcher
    private val localScope = scope + Dispatchers.Main

    // GSON instance for parsing and serialization of annotations, configurations and corresponding objects
    private val gson = Gson()

    // WidgetManifest repository
    private val widgetsManifest = WidgetsManifest(context, localScope)

    // Client providing the connection to the CDC Service
    private val cdcServiceClient = CDCServiceClient.getInstance(context)

    // Cached CDC Service
    private var service: ICommonDynamicContentService? = null

    init {
        // Monitor the service connection
        cdcServiceClient.serviceClient
            .onEach {
                service = it
            }.launchIn(localScope)
    }

    /**
     * Add annotation received from the host application as a list
     *
     * Once the WebView has received the annotations, the method delegates to [addAnnotation] for each individual annotation,
     * always without a command
     *
     * @param annotations - annotations received from the host application
     * @param pageId - ID of the page passed to the JS method addAnnotations, or null
     * @param extractAppWidgetCommand - command received from the host application, not passed on
     */
    fun addAnnotations(annotations: List<String>, pageId: String?, extractAppWidgetCommand: AppWidgetExtractCommand?) {
        // Gson quotes and escapes pageId into a JS string literal; a missing pageId becomes the
        // bare literal null. For example, pageId p1 and one annotation a give
        // addAnnotations(["a"], "p1").
        val parentStr = if (pageId != null) gson.toJson(pageId) else "null"
        // Each annotation goes to JS as a quoted JSON string, not as a parsed object.
        cdcWebView.evaluateJavascript(
            "addAnnotations(${gson.toJson(annotations)}, $parentStr)"
        ) {
            Log.d("WidgetsToHost", "addAnnotation called")
            // Loading starts only after the WebView has run addAnnotations, so JS has the
            // annotations before any onWidgetLoaded or onWidgetLoadingFailed call for them.
            localScope.launch {
                annotations.forEach {
                    addAnnotation(it, null)
                }
            }
        }
    }

    /**
     * Add one annotation received from the host application
     *
     * Starting the process of loading the annotation:
     * - if the sources of the latest installed widget able to replace the requested version are available,
     *   the service is told that the widget is used and the WebView is notified that the widget is loaded
     * - otherwise the service is asked to install the widget and the WebView is notified of the result
     *
     * @param annotation - annotation received from the host application
     * @param command - command for the annotation, not used
     */
    private fun addAnnotation(annotation: String, command: AppWidgetExtractCommand?) {
        val widgetAnnotation: LPP2Dot0Annotation
        try {
            // A malformed annotation is logged and dropped, and the WebView gets no failure
            // callback for it.
            widgetAnnotation = gson.fromJson(annotation, LPP2Dot0Annotation::class.java)
        } catch (e: Exception) {
            Log.e("WidgetAnnotationLoader", "Unable to parse widget annotation", e)
            return
        }

        // Annotations without a widget configuration are ignored without notifying the WebView.
        val widgetConfig = widgetAnnotation.widgetConfig ?: return

        // With no connected service the widget cannot be found or installed, so JS is told it is
        // unsupported.
        if (service == null) {
            localScope.launch {
                notifyWidgetLoadingFailed(widgetConfig, "Unsupported")
            }
            return
        }

        // An unparseable requested version ends loading without any JS callback.
        val widgetVersion = widgetConfig.version.parseVersion() ?: return

        // Check available updates of widgetsManifest
        val availableWidgetVersions = widgetsManifest.widgetsList.value.filter {
            // Candidates must match the requested type, have a parseable version that can replace
            // the requested one, and be supported by the host capabilities.
            val version = it.widgetVersion.parseVersion()
            (it.id == widgetConfig.type && version != null && version.isValidReplacementFor(widgetVersion) && it.isSupportedByHostCapabilities(hostCapabilities))
            }
        // The non-null assertion holds because the filter kept only entries whose version parses.
        val latestWidgetsVersionAvailable = availableWidgetVersions.maxByOrNull { it.widgetVersion.parseVersion()!! }
        localScope.launch {
            // Installation is requested when no suitable version is known or when its source
            // directory is not present on disk.
            if (latestWidgetsVersionAvailable == null || !isSourcesAvailable(latestWidgetsVersionAvailable.id, latestWidgetsVersionAvailable.widgetVersion)) {
                try {
                    // A local copy lets the callbacks below use the same service even if the
                    // cached field changes.
                    val service = service
                    if (service == null) {
                        notifyWidgetLoadingFailed(widgetConfig, "Service disconnected")
                        return@launch
                    }
                    service.installWidget(widgetConfig.type, widgetConfig.version, hostCapabilities, null, object: ICDCResults.Stub() {
                        override fun onResults(widgetConfigurationBaseBundle: Bundle) {
                            // The service result may arrive off the main thread, so the WebView
                            // call is moved back onto the main-dispatcher scope.
                            localScope.launch {
                                val widgetSourceJson = widgetConfigurationBaseBundle.getString("widgetSourceReference")
                                if (widgetSourceJson != null) {
                                    val widgetSource = gson.fromJson<WidgetSourceReference>(widgetSourceJson, WidgetSourceReference::class.java)
                                    // Tell the service that the widget is used, with the installed version
                                    try {
                                        service.onWidgetUsed(widgetConfig.type, widgetSource.version)
                                    } catch (e: Exception) {
                                        Log.e("WidgetAnnotationLoader", "Service API call failed", e)
                                    }
                                    // The loaded configuration carries the version the service
                                    // installed, which may differ from the requested one.
                                    notifyWidgetLoaded(WidgetConfiguration(widgetConfig.id, widgetConfig.type, widgetSource.version, widgetConfig.store))
                                } else {
                                    notifyWidgetLoadingFailed(widgetConfig, "Missing new configuration")
                                }
                            }
                        }

                        override fun onFail(error: String) {
                            localScope.launch {
                                notifyWidgetLoadingFailed(widgetConfig, error)
                            }
                        }
                    })
                } catch (e: Exception) {
                    // Only logged: the WebView receives no failure callback when the install call
                    // itself throws.
                    Log.e("WidgetAnnotationLoader", "Unable to install the widget", e)
                }
            } else {
                // Tell the service that the widget is used
                try {
                    // If the service disconnected meanwhile, the usage report is skipped but the
                    // widget is still reported as loaded.
                    service?.onWidgetUsed(latestWidgetsVersionAvailable.id, latestWidgetsVersionAvailable.widgetVersion)
                } catch (e: Exception) {
                    Log.e("WidgetAnnotationLoader", "Service API call failed", e)
                }
                // The configuration sent to JS uses the newest installed replacement version
                // instead of the requested one.
                notifyWidgetLoaded(WidgetConfiguration(widgetConfig.id, widgetConfig.type, latestWidgetsVersionAvailable.widgetVersion, widgetConfig.store))
            }
        }
    }

    /**
     * Call JS method onWidgetLoaded on the WebView to tell that the widget is loaded
     *
     * @param widgetConfiguration - widget's configuration
     */
    private fun notifyWidgetLoaded(widgetConfiguration: WidgetConfiguration) {
        cdcWebView.evaluateJavascript("onWidgetLoaded(${gson.toJson(widgetConfiguration)})") {
            Log.d("WidgetsToHost", "onWidgetLoaded called")
        }
    }

    /**
     * Call JS method onWidgetLoadingFailed on the WebView to tell that loading the widget failed
     *
     * @param widgetConfiguration - widget configuration which loading is failed
     * @param message - error message returned when the widget loading fails
     */
    private fun notifyWidgetLoadingFailed(widgetConfiguration: WidgetConfiguration, message: String) {
        cdcWebView.evaluateJavascript("onWidgetLoadingFailed(${gson.toJson(widgetConfiguration)}, ${gson.toJson(message)})") {
            Log.d("WidgetsToHost", "onWidgetLoadingFailed called")
        }
    }

    /**
     * Check if the widget source directory is available
     *
     * @return true if the source directory exists
     * */
    private suspend fun isSourcesAvailable(widgetId: String?, widgetVersion: String?): Boolean {
        // Every path resumes exactly once, and null stands for no service, a failure or a thrown
        // call, all treated as unavailable.
        val results = suspendCoroutine<Bundle?> { continuation ->
            try {
                val service = service
                if (service == null) {
                    // Without a service there is no directory to ask for
                    continuation.resume(null)
                    return@suspendCoroutine
                }
                service.getWidgetSourcesDirectory(widgetId, widgetVersion, hostCapabilities, object: ICDCResults.Stub() {
                    override fun onResults(results: Bundle) {
                        continuation.resume(results)
                    }

                    override fun onFail(error: String) {
                        Log.e("WidgetAnnotationLoader", error)
                        continuation.resume(null)
                    }
                })
            } catch (e: Exception) {
                Log.e("WidgetAnnotationLoader", "Service API call failed", e)
                continuation.resume(null)
            }
        }
        val widgetDirectory = results?.getString("sourcesDir")
        // The service's answer is not enough; the directory must also exist locally.
        return widgetDirectory != null && File(widgetDirectory).exists()
    }
}
