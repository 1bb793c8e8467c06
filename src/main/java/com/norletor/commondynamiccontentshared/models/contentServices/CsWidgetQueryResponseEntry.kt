/*
 * Holds one query result entry. Most fields are nullable, but createdTime, deleted, popularity and
 * score are non-null primitives.
 */
package com.norletor.commondynamiccontentshared.models.contentServices

/**
 * capabilities holds plain strings, not WidgetCapability values, so it cannot be passed straight
 * to isSupportedByHostCapabilities. grades nests CsGrade values.
 */
data class CsWidgetQueryResponseEntry(
    val createdTime: Long,
    val deleted: Boolean,
    val key: String?,
    val title: String?,
    val description: String?,
    val language: String?,
    val country: String?,
    val widgetId: String?,
    val packageName: String?,
    val popularity: Long,
    val uploadedBy: String?,
    val capabilities: List<String>?,
    val grades: List<CsGrade>?,
    val subjects: List<String>?,
    val author: String?,
    val iconUrl: String?,
    val placeholderUrl: String?,
    val thumbnailUrl: String?,
    val previewUrl: String?,
    val score: Float,
) {}
