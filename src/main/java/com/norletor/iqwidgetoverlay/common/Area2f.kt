/*
 * Float rectangle given by its four edges, convertible to integer, Android rect and region forms.
 */
package com.norletor.iqwidgetoverlay.common

import android.graphics.Rect
import android.graphics.Region

data class Area2f(val left: Float, val top: Float, val right: Float, val bottom: Float) {
    val x = left
    val y = top
    val width = right - left
    val height = bottom - top

    /**
     * Float.toInt truncates toward zero, so (1.9, 2.5, 10.7, -0.4) becomes (1, 2, 10, 0).
     */
    fun toInt() = Area2i(left.toInt(), top.toInt(), right.toInt(), bottom.toInt())
    fun toAndroidRect() = toInt().toAndroidRect()
    fun toAndroidRegion() = toInt().toAndroidRegion()

    /**
     * Edges count as inside, so a point exactly on the right or bottom edge is contained.
     */
    fun contains(point: Vector2f) =
        (left <= point.x && point.x <= right) && (top <= point.y && point.y <= bottom)

    // Compares coordinates as primitive floats rather than with Float.compare.
    override fun equals(other: Any?) =
        other is Area2f && other.left == left && other.top == top && other.right == right && other.bottom == bottom

    override fun hashCode() =
        ((left.hashCode() * 31 + top.hashCode()) * 31 + right.hashCode()) * 31 + bottom.hashCode()

    override fun toString() = "($left, $top, $right, $bottom)"
}
