/*
 * Checks what WidgetAnnotationLoader reports to its page after the page adds one widget
 * annotation. With the service bound, the newest installed version of the requested major is
 * loaded, and a version the service can't supply fails with the service's message. With no service
 * client, the load fails as Unsupported. setUp registers the StandIns and waits for the shared CDC
 * client to bind, install puts widgets into standIns.dynamicContent, and load builds a fresh
 * WebView whose PageShadowWebView records every script the loader runs. Only scripts starting with
 * onWidget are read, and exactly one is expected per load.
 */
package com.norletor.commondynamiccontentlib

import android.os.Bundle
import android.webkit.WebView
import com.norletor.commondynamiccontentservice.internal.ICDCResults
import com.norletor.commondynamiccontentshared.CDCServiceClient
import com.norletor.iqwidgetoverlay.application
import com.norletor.iqwidgetoverlay.registerStandIns
import com.norletor.iqwidgetoverlay.waitUntil
import com.norletor.stubs.PageShadowWebView
import com.norletor.stubs.StandIns
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class WidgetAnnotationLoaderTest {
    private lateinit var standIns: StandIns
    /**
     * MainScope dispatches on the main thread, which Robolectric runs through the main looper the
     * tests idle; tearDown cancels it so loader coroutines don't outlive the test.
     */
    private val scope = MainScope()
    /**
     * A getter, so every read goes to the shared client and the Unsupported test can clear and
     * restore its value.
     */
    private val client get() = CDCServiceClient.getInstance(application).serviceClient

    @Before
    fun setUp() {
        standIns = registerStandIns()
        // A load before the bind would see no client and fail as Unsupported, which only the
        // second test wants.
        waitUntil { client.value != null }
    }

    @After
    fun tearDown() = scope.cancel()

    private fun install(type: String, version: String) = standIns.dynamicContent.installWidget(type, version, emptyList(), null,
        object : ICDCResults.Stub() {
            override fun onResults(results: Bundle) = Unit
            // error throws IllegalStateException, so a refused install fails the test at once
            // instead of leaving the widget missing.
            override fun onFail(error: String) = error(error)
        })

    /**
     * What the loader tells the page after the page took one annotation for type and version.
     */
    private fun load(type: String, version: String): String {
        val webView = WebView(application)
        val page = Shadow.extract<PageShadowWebView>(webView)
        val loader = WidgetAnnotationLoader(application, webView, scope, emptyList())
        // Runs what the loader posted while being built, before any annotation arrives.
        ShadowLooper.idleMainLooper()
        loader.addAnnotations(listOf("""{"widgetConfig":{"id":"a1","type":"$type","version":"$version"}}"""), "p1", null)
        waitUntil { page.scripts.any { it.startsWith("onWidget") } }
        // single throws if the loader answered the page more than once.
        return page.scripts.single { it.startsWith("onWidget") }
    }

    @Test
    fun newestInstalledVersionOfTheSameMajorIsLoadedOtherwiseTheServiceInstallsOrRefuses() {
        install("org.example.widgets.timer", "1.0.0")
        install("org.example.widgets.timer", "1.2.0")
        install("org.example.widgets.dice", "2.0.1")

        assertEquals(
            "onWidgetLoaded({\"id\":\"a1\",\"type\":\"org.example.widgets.timer\",\"version\":\"1.2.0\"})",
            load("org.example.widgets.timer", "1.0.0")
        )
        // Example: 1.0.0 requested with 1.0.0 and 1.2.0 installed gives 1.2.0, and only that pair
        // is recorded as used.
        assertEquals(listOf("org.example.widgets.timer" to "1.2.0"), standIns.dynamicContent.usedWidgets)
        // Only dice 2.0.1 is installed, another major than the requested 1.0.0, so the failure
        // carries the service's own message.
        assertEquals(
            "onWidgetLoadingFailed({\"id\":\"a1\",\"type\":\"org.example.widgets.dice\",\"version\":\"1.0.0\"}, " +
                "\"No package org.example.widgets.dice 1.0.0\")",
            load("org.example.widgets.dice", "1.0.0")
        )
    }

    @Test
    fun withoutTheServiceLoadingFailsAsUnsupported() {
        val service = client.value
        client.value = null
        try {
            assertEquals(
                "onWidgetLoadingFailed({\"id\":\"a1\",\"type\":\"org.example.widgets.timer\",\"version\":\"1.0.0\"}, \"Unsupported\")",
                load("org.example.widgets.timer", "1.0.0")
            )
        } finally {
            // Restored in finally so a failed assertion doesn't leave the shared client null for
            // later tests.
            client.value = service
        }
    }
}
