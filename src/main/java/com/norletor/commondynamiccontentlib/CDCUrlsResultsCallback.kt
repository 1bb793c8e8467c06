/*
 * Turns the service's callback into a single coroutine resume: results pass the Bundle through,
 * and failures log the error and pass null.
 */
package com.norletor.commondynamiccontentlib

import android.os.Bundle
import android.util.Log
import com.norletor.commondynamiccontentservice.internal.ICDCResults
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class CDCUrlsResultsCallback(private val cont: Continuation<Any?>) : ICDCResults.Stub() {
    override fun onResults(bundle: Bundle?) {
        cont.resume(bundle)
    }

    override fun onFail(error: String) {
        Log.e("CDCUrls", error)
        cont.resume(null)
    }

}
