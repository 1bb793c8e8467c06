/*
 * Builds a Retrofit implementation of IContentServiceApi whose base URL comes from
 * SMARTRegionManager under the key "cs", returning null when no URL is found. The OkHttp client
 * uses a 20 s read timeout, a 10 s connect timeout and no cache. Full body logging to logcat is
 * added only when a ContentResolver is supplied and isDeveloperOrTester accepts it. Responses are
 * parsed with a default Gson instance.
 */
package com.norletor.commondynamiccontentshared

import android.content.ContentResolver
import android.content.Context
import android.util.Log
import com.google.gson.GsonBuilder
import com.norletor.commondynamiccontentshared.interfaces.IContentServiceApi
import com.norletor.commondynamiccontentshared.utils.isDeveloperOrTester
import com.norletor.smartregionapi.SMARTRegionManager
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Suppress("DEPRECATION")
public fun initCSClient(
    context: Context,
    contentResolver: ContentResolver? = null
): IContentServiceApi? {

    // Get the Server URL from SMARTRegion
    return SMARTRegionManager(context).getURL("cs")?.let { baseUrl ->

        // Create Http Client for the Retrofit Object
        val client = OkHttpClient.Builder()
            .readTimeout(20000, TimeUnit.MILLISECONDS)
            .connectTimeout(10000, TimeUnit.MILLISECONDS)
            .cache(null)
        // Callers that omit the resolver never get logging, whatever the device settings.
        contentResolver?.let {
            // Add Http Logging if we are a developer or tester
            if (isDeveloperOrTester(contentResolver))
                HttpLoggingInterceptor(object : HttpLoggingInterceptor.Logger {
                    override fun log(message: String) {
                        Log.d("CSClient", message)
                    }
                }).apply {
                    // BODY logs headers and complete request and response bodies for each call.
                    level = HttpLoggingInterceptor.Level.BODY
                    client.addInterceptor(this)
                }
        }
        // Interceptors have to be added before build, because the built client is fixed.
        client.build().let { okHttpClient ->

            // Build the Retrofit Object
            Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(
                    GsonConverterFactory.create(
                        GsonBuilder().create()
                    )
                )
                .client(okHttpClient)
                .build().create(IContentServiceApi::class.java)
        }
    }
}
