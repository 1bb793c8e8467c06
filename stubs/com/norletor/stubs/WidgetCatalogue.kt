package com.norletor.stubs

import com.google.gson.Gson
import com.norletor.commondynamiccontentshared.models.WidgetCapability
import com.norletor.commondynamiccontentshared.models.WidgetManifest
import com.norletor.commondynamiccontentshared.models.WidgetSize
import com.norletor.commondynamiccontentshared.models.contentServices.CsWidgetPackage
import com.norletor.commondynamiccontentshared.models.contentServices.CsWidgetQueryResponseEntry
import java.io.File

/**
 * The widgets that the stand-ins serve, read from stubs/content-services.json: the content
 * services server lists them, and the dynamic content service stand-in installs their packages.
 */
class WidgetCatalogue(val widgets: List<Widget>) {
    class Widget(val entry: CsWidgetQueryResponseEntry, val packages: List<Package>)
    class Package(val version: String, val width: Float, val height: Float)

    fun find(packageName: String) = widgets.firstOrNull { it.entry.packageName == packageName }

    /**
     * What the dynamic content service knows of one installed package.
     */
    fun manifest(packageName: String, version: String): WidgetManifest? {
        val widget = find(packageName) ?: return null
        val pkg = widget.packages.firstOrNull { it.version == version } ?: return null
        return WidgetManifest(
            packageName, version, WidgetSize(pkg.width, pkg.height),
            widget.entry.capabilities.orEmpty().map { WidgetCapability(it) }
        )
    }

    /**
     * A package as the content services API lists it.
     */
    fun csPackage(widget: Widget, pkg: Package) = CsWidgetPackage(
        null, widget.entry.createdTime, false, true, null, null, null, widget.entry.packageName,
        pkg.version, null, widget.entry.createdTime, widget.entry.uploadedBy, pkg.version,
        widget.entry.widgetId, null
    )

    companion object {
        fun load(file: File = File("stubs/content-services.json")): WidgetCatalogue =
            Gson().fromJson(file.readText(), WidgetCatalogue::class.java)
    }
}
