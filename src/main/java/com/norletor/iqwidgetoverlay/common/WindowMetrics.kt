package com.norletor.iqwidgetoverlay.common

data class WindowMetrics(
    val screenSize: Vector2i,
    val statusBarHeight: Int,
    val navBarHeight: Int,
    val commonCommandBarWidth: Float
) {
    /**
     * Only half the nav bar height is removed, e.g. a screen height of 1080 with a nav bar of 48
     * gives a bottom of 1056.
     */
    val container: Area2i
        get() = Area2i(commonCommandBarWidth.toInt(), statusBarHeight, screenSize.x, screenSize.y - navBarHeight / 2)

    fun withCommonCommandBarWidth(width: Float) = copy(commonCommandBarWidth = width)
}
