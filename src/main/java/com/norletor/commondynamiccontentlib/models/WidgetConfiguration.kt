package com.norletor.commondynamiccontentlib.models

/**
 * The widget an annotation shows: id is the widget instance, type the widget, version its version
 * and store where it came from. Gson sends it to the page as JSON.
 */
data class WidgetConfiguration(
    val id: String,
    val type: String,
    val version: String,
    val store: String?,
)
