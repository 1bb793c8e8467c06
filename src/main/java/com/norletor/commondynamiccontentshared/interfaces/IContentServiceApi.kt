package com.norletor.commondynamiccontentshared.interfaces

import com.norletor.commondynamiccontentshared.models.contentServices.CsWidgetQueryResponse
import com.norletor.commondynamiccontentshared.models.contentServices.CsWidgetResponse
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The content services REST API: the widget store's catalogue, read with the user's access token.
 */
interface IContentServiceApi {
    /**
     * One page of widgets; getToken is the previous page's nextPageToken, or null for the first.
     */
    @GET("widgets")
    suspend fun getWidgets(
        @Header("Authorization") token: String,
        @Query("apiVersion") version: String,
        @Query("pageToken") getToken: String?
    ): CsWidgetQueryResponse

    /**
     * One widget with all its packages.
     */
    @GET("widgets/{id}")
    suspend fun getWidget(
        @Header("Authorization") token: String,
        @Path("id") id: String,
        @Query("apiVersion") version: String
    ): CsWidgetResponse
}
