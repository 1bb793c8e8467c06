package com.norletor.commondynamiccontentshared.models

/**
 * An installed widget version as the dynamic content service describes it; id is the widget's
 * type.
 */
data class WidgetManifest(
    val id: String,
    val widgetVersion: String,
    val size: WidgetSize,
    val capabilities: List<WidgetCapability>,
)

/**
 * A widget's size on the page, in pixels.
 */
data class WidgetSize(val width: Float, val height: Float)

/**
 * True only if hostCapabilities contains every capability the widget requires.
 */
fun WidgetManifest.isSupportedByHostCapabilities(hostCapabilities: List<WidgetCapability>) =
    hostCapabilities.containsAll(capabilities)
