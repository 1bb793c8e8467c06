package com.norletor.stubs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.WindowManager
import com.norletor.iqwidgetoverlay.WidgetOverlayService
import com.norletor.iqwidgetoverlay.commondynamiccontent.ui.CommonDynamicContentUi
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * The start: runs the app as the display would, with the stand-ins registered, prints the log and
 * saves a PNG of each overlay window to target/. Run with `mvn -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        // Robolectric has created the manifest's application, App, as Android does.
        val application = RuntimeEnvironment.getApplication()
        val standIns = StandIns.register(application)
        standIns.setUpDevice()

        application.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        ShadowLooper.idleMainLooper()
        val started = shadowOf(application).nextStartedService ?: error("Nothing was started on boot")
        Robolectric.buildService(WidgetOverlayService::class.java, started).create().startCommand(0, 1)
        ShadowLooper.idleMainLooper()

        val windows = Shadow.extract<ShadowWindowManagerImpl>(application.getSystemService(WindowManager::class.java)).views
        // The page tells the app it is ready, and the user opens the widget panel on the command bar.
        windows.filterIsInstance<CommonDynamicContentUi>().forEach {
            Shadow.extract<PageShadowWebView>(it).callFromPage("onReady", "[]")
        }
        standIns.commandBar.sendButtonChange("button_widget_panel")
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)

        File("target").mkdirs()
        windows.forEachIndexed { index, view ->
            // Each window at the size it asked the window manager for.
            val params = view.layoutParams as WindowManager.LayoutParams
            val (width, height) = (params.width to params.height).takeIf { it.first > 0 && it.second > 0 } ?: (view.width to view.height)
            if (width > 0 && height > 0) {
                view.measure(exactly(width), exactly(height))
                view.layout(0, 0, width, height)
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val file = File("target", "window-$index-${view.javaClass.simpleName}.png")
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Saved $file (${width}x$height)")
            }
        }
    }

    private fun exactly(size: Int) = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)
}
