/*
 * Derived fields are computed once at construction, so Gson serializes them too: (10, 20, 110, 70)
 * gives x 10, y 20, width 100 and height 50.
 */
package com.norletor.iqwidgetoverlay.common

import android.graphics.Rect
import android.graphics.Region

/**
 * An area in whole pixels, edges as in Area2f. Gson writes every field, so the page gets both the
 * edges and x, y, width and height.
 */
data class Area2i(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    val x = left
    val y = top
    val width = right - left
    val height = bottom - top

    fun toAndroidRect() = Rect(left, top, right, bottom)
    fun toAndroidRegion() = Region(toAndroidRect())

    override fun toString() = "($left, $top, $right, $bottom)"
}
