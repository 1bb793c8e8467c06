/*
 * Data class bundling identity, text, grade and subject lists, a nullable thumbnail, capabilities,
 * a score and a popularity count.
 */
package com.norletor.commondynamiccontentlib.models

import com.norletor.commondynamiccontentshared.models.WidgetCapability

data class WidgetOnlineModel(
    val id: String,
    val packageName: String,
    val name: String,
    val description: String,
    val grades: List<Int>,
    val subjects: List<String>,
    val thumbnail: String?,
    val capabilities: List<WidgetCapability>,
    val score: Float,
    val popularity: Long,
)
