package com.norletor.commondynamiccontentshared.models

/**
 * A widget the user keeps in the panel: widgetId and widgetVersion name the widget, data is its
 * saved state as JSON.
 */
data class WidgetTemplate(
    val id: String,
    val widgetId: String,
    val widgetVersion: String,
    val data: String,
    val name: String,
    val thumbnail: String?,
    val size: WidgetSize,
    val capabilities: List<WidgetCapability>,
    val store: String? = null,
)

/**
 * True only if hostCapabilities contains every capability the template requires; a template
 * requiring none always passes.
 */
fun WidgetTemplate.isSupportedByHostCapabilities(
    hostCapabilities: List<WidgetCapability>
): Boolean {
    for (requiredCapability in this.capabilities) {
        if (!hostCapabilities.contains(requiredCapability)) {
            return false
        }
    }
    return true
}
