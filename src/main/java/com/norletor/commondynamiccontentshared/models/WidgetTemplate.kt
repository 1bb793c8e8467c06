package com.norletor.commondynamiccontentshared.models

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
