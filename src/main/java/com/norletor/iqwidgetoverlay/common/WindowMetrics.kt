/*
 * Gathers screen size and system bar heights into WindowMetrics, whose container derives the
 * usable area for overlay content. getWindowMetrics reads each value from the Context once and
 * starts with a zero command bar width. withCommonCommandBarWidth returns an updated copy instead
 * of mutating.
 */
package com.norletor.iqwidgetoverlay.common

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.util.DisplayMetrics
import android.view.WindowManager
import timber.log.Timber

data class WindowMetrics(
    val screenSize: Vector2i,
    val statusBarHeight: Int,
    val navBarHeight: Int,
    val commonCommandBarWidth: Float
) {
    /**
     * Recomputed on each read. Left skips the command bar, top skips the status bar, and only half
     * the nav bar is cut from the bottom: a 1080x2340 screen with bars 63 and 126 and width 0
     * gives (0, 63, 1080, 2277).
     */
    val container: Area2i
        get() = Area2i(commonCommandBarWidth.toInt(), statusBarHeight, screenSize.x, screenSize.y - navBarHeight / 2)

    fun withCommonCommandBarWidth(width: Float) = copy(commonCommandBarWidth = width)
}

fun getWindowMetrics(context: Context): WindowMetrics {
    return WindowMetrics(
        getScreenSize(context),
        getStatusBarHeight(context),
        getNavBarHeight(context),
        0.0f
    )
}

private fun getScreenSize(context: Context): Vector2i {
    val displayMetrics = DisplayMetrics()
    val windowManager: WindowManager = context.getSystemService(WindowManager::class.java)
    // Real metrics cover the full display including system bar areas, which the container
    // subtracts itself.
    windowManager.defaultDisplay.getRealMetrics(displayMetrics)
    val width = displayMetrics.widthPixels
    val height = displayMetrics.heightPixels
    Timber.d("Current screen size is ${width}x${height}")
    return Vector2i(width, height)
}

@SuppressLint("InternalInsetResource", "DiscouragedApi")
private fun getStatusBarHeight(context: Context): Int {
    val resources: Resources = context.resources
    val id = "status_bar_height"
    // getIdentifier yields 0 for an unknown name, which maps to height 0.
    val resourceId: Int = resources.getIdentifier(id, "dimen", "android")
    return if (resourceId > 0) {
        val statusBarHeight = resources.getDimensionPixelSize(resourceId)
        Timber.d("'$id' = $statusBarHeight")
        statusBarHeight
    } else {
        Timber.d("'$id' not found, defaulting to 0.")
        0
    }
}

@SuppressLint("InternalInsetResource", "DiscouragedApi")
private fun getNavBarHeight(context: Context): Int {
    val resources: Resources = context.resources
    val idNavBarVisible = "config_showNavigationBar"
    val idNavBarHeight = "navigation_bar_height"

    val navBarVisibilityId: Int = resources.getIdentifier(idNavBarVisible, "bool", "android")
    // The nav bar height only counts when the system reports the bar as shown; otherwise 0 is
    // returned even if the dimension exists.
    val navBarVisible = navBarVisibilityId > 0 && resources.getBoolean(navBarVisibilityId)

    val navBarHeightId: Int = resources.getIdentifier(idNavBarHeight, "dimen", "android")
    return if (navBarVisible && navBarHeightId > 0) {
        val navBarHeight = resources.getDimensionPixelSize(navBarHeightId)
        Timber.d("'$idNavBarHeight' = $navBarHeight")
        navBarHeight
    } else {
        Timber.d("'$idNavBarHeight' not found, defaulting to 0.")
        0
    }
}
