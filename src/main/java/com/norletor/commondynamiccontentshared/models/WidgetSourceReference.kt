package com.norletor.commondynamiccontentshared.models

/**
 * The widget type and version that the dynamic content service installed.
 */
data class WidgetSourceReference(
    val type: String,
    val version: String,
)
