/*
 * Describes one widget package record, and CsWidgetResponse carries a list of these.
 */
package com.norletor.commondynamiccontentshared.models.contentServices

/**
 * Every String and Int field may be null and must be checked before use, while createdDate,
 * updatedDate, deleted and isPublic are never null.
 */
data class CsWidgetPackage(
    val contentPlatform: String?,
    val createdDate: Long,
    val deleted: Boolean,
    val isPublic: Boolean,
    val key: String?,
    val location: String?,
    val minSdkVersion: Int?,
    val packageName: String?,
    val packageVersion: String?,
    val releaseNotes: String?,
    val updatedDate: Long,
    val uploadedBy: String?,
    val version: String?,
    val widgetId: String?,
    val widgetSize: Int?
) {}
