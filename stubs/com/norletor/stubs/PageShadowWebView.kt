package com.norletor.stubs

import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import com.norletor.iqwidgetoverlay.commondynamiccontent.ui.CDC_JS_INJECTION_OBJECT
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * Stand-in for the page's JavaScript engine, which Robolectric's WebView lacks: keeps every script
 * the app evaluates and answers each callback as a page whose functions return nothing would,
 * after the script ran. callFromPage calls the app's "NB" object as the page's JavaScript does.
 */
@Implements(WebView::class)
class PageShadowWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        scripts += script
        callback?.let { Handler(Looper.getMainLooper()).post { it.onReceiveValue("null") } }
    }

    fun callFromPage(methodName: String, argsList: String) {
        val bridge = getJavascriptInterface(CDC_JS_INJECTION_OBJECT)
            ?: error("No $CDC_JS_INJECTION_OBJECT object on the page")
        // Calls invoke on the caller's thread, without any annotation check; a real WebView
        // exposes only JavascriptInterface-annotated methods and calls them on its own background
        // thread.
        bridge.javaClass.getMethod("invoke", String::class.java, String::class.java)
            .apply { isAccessible = true }
            .invoke(bridge, methodName, argsList)
    }
}
