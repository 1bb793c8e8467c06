/*
 * Pairs a nullable list of query entries with a nullable nextPageToken.
 */
package com.norletor.commondynamiccontentshared.models.contentServices

data class CsWidgetQueryResponse(
    val data: List<CsWidgetQueryResponseEntry>?,
    val nextPageToken: String?
) {}
