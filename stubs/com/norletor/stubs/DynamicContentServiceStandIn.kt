/*
 * Keeps templates, installed manifests and used widgets in plain lists and answers each call at
 * once through its ICDCResults. After each change it sends every listener the whole current list
 * as JSON under "widgets", and a new listener gets the current list at once. installWidget refuses
 * a package unless the host has all its capabilities. It creates the sourcesRoot/type/version
 * folder but writes no files there, and records a manifest only once per type and version. A new
 * template takes its name from the catalogue title, or else from the widget id.
 */
package com.norletor.stubs

import android.content.ComponentName
import android.os.Bundle
import com.google.gson.Gson
import com.norletor.commondynamiccontentservice.internal.ICDCListenerHandler
import com.norletor.commondynamiccontentservice.internal.ICDCResults
import com.norletor.commondynamiccontentservice.internal.ICommonDynamicContentService
import com.norletor.commondynamiccontentservice.internal.IWidgetListListener
import com.norletor.commondynamiccontentshared.models.WidgetCapability
import com.norletor.commondynamiccontentshared.models.WidgetManifest
import com.norletor.commondynamiccontentshared.models.WidgetSize
import com.norletor.commondynamiccontentshared.models.WidgetSourceReference
import com.norletor.commondynamiccontentshared.models.WidgetTemplate
import com.norletor.commondynamiccontentshared.models.isSupportedByHostCapabilities
import java.io.File
import java.util.UUID

/**
 * Stand-in for the common dynamic content service (com.norletor.commondynamiccontentservice):
 * keeps the user's widget templates and the installed widgets' manifests, tells listeners of each
 * change, installs catalogue packages into folders it creates under sourcesRoot, and records which
 * widgets are used. The page it names is sourcesRoot/index.html.
 */
class DynamicContentServiceStandIn(
    private val catalogue: WidgetCatalogue,
    val sourcesRoot: File
) : ICommonDynamicContentService.Stub() {
    private val gson = Gson()
    private val manifestListeners = mutableListOf<IWidgetListListener>()
    private val templateListeners = mutableListOf<IWidgetListListener>()

    val templates = mutableListOf<WidgetTemplate>()
    val installed = mutableListOf<WidgetManifest>()
    val usedWidgets = mutableListOf<Pair<String, String>>()

    val indexUri: String get() = File(sourcesRoot, "index.html").toURI().toString()

    fun reset() {
        manifestListeners.clear()
        templateListeners.clear()
        templates.clear()
        installed.clear()
        usedWidgets.clear()
    }

    override fun getUris(results: ICDCResults) = results.onResults(Bundle().apply {
        putString("base", sourcesRoot.toURI().toString())
        putString("index", indexUri)
    })

    override fun addWidgetsManifestListener(listener: IWidgetListListener) = listen(manifestListeners, listener) { installed }

    override fun addWidgetToUserListener(listener: IWidgetListListener) = listen(templateListeners, listener) { templates }

    override fun installWidget(type: String, version: String, hostCapabilities: List<WidgetCapability>, options: Bundle?, results: ICDCResults) {
        val manifest = catalogue.manifest(type, version) ?: return results.onFail("No package $type $version")
        if (!manifest.isSupportedByHostCapabilities(hostCapabilities)) return results.onFail("Unsupported")
        sourcesDir(type, version).mkdirs()
        if (installedAs(type, version).isEmpty()) {
            installed += manifest
            tell(manifestListeners, installed)
        }
        results.onResults(Bundle().apply { putString("widgetSourceReference", gson.toJson(WidgetSourceReference(type, version))) })
    }

    override fun getWidgetManifest(type: String, version: String, results: ICDCResults) {
        val manifests = installedAs(type, version)
        if (manifests.isEmpty()) return results.onFail("Not installed: $type $version")
        results.onResults(Bundle().apply { putString("widgets", gson.toJson(manifests)) })
    }

    override fun getWidgetSourcesDirectory(type: String, version: String, hostCapabilities: List<WidgetCapability>, results: ICDCResults) {
        if (installedAs(type, version).isEmpty()) return results.onFail("Not installed: $type $version")
        results.onResults(Bundle().apply { putString("sourcesDir", sourcesDir(type, version).path) })
    }

    override fun onWidgetUsed(type: String, version: String) {
        usedWidgets += type to version
    }

    override fun addWidgetToUser(widgetId: String, version: String, width: Float, height: Float, data: String, results: ICDCResults) {
        val template = WidgetTemplate(
            UUID.randomUUID().toString(), widgetId, version, data,
            catalogue.find(widgetId)?.entry?.title ?: widgetId, null, WidgetSize(width, height),
            catalogue.manifest(widgetId, version)?.capabilities.orEmpty()
        )
        templates += template
        tell(templateListeners, templates)
        results.onResults(Bundle().apply { putString("widgets", gson.toJson(listOf(template))) })
    }

    override fun renameWidgetTemplateForUser(templateId: String, title: String, results: ICDCResults) {
        val index = templates.indexOfFirst { it.id == templateId }
        if (index < 0) return results.onFail("No template $templateId")
        templates[index] = templates[index].copy(name = title)
        tell(templateListeners, templates)
        results.onResults(Bundle())
    }

    override fun removeWidgetTemplateFromUser(templateId: String, results: ICDCResults) {
        if (!templates.removeAll { it.id == templateId }) return results.onFail("No template $templateId")
        tell(templateListeners, templates)
        results.onResults(Bundle())
    }

    /**
     * Adds a template as another device of the user's would have, and tells the listeners.
     */
    fun addTemplate(template: WidgetTemplate) {
        templates += template
        tell(templateListeners, templates)
    }

    private fun installedAs(type: String, version: String) = installed.filter { it.id == type && it.widgetVersion == version }

    private fun sourcesDir(type: String, version: String) = File(sourcesRoot, "$type/$version")

    private fun listen(listeners: MutableList<IWidgetListListener>, listener: IWidgetListListener, current: () -> List<Any>): ICDCListenerHandler {
        listeners += listener
        tell(listOf(listener), current())
        return object : ICDCListenerHandler.Stub() {
            override fun cancel() {
                listeners -= listener
            }
        }
    }

    private fun tell(listeners: List<IWidgetListListener>, widgets: List<Any>) {
        val bundle = Bundle().apply { putString("widgets", gson.toJson(widgets)) }
        listeners.toList().forEach { it.onChange(bundle) }
    }

    companion object {
        val COMPONENT = ComponentName("com.norletor.commondynamiccontentservice", "com.norletor.commondynamiccontentservice.CommonDynamicContentService")
    }
}
