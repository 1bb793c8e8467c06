/*
 * Integer 2D point with componentwise addition and subtraction and a compact (x, y) text form.
 */
package com.norletor.iqwidgetoverlay.common

data class Vector2i(val x: Int = 0, val y: Int = 0) {
    operator fun plus(rhs: Vector2i) = Vector2i(x + rhs.x, y + rhs.y)
    operator fun minus(rhs: Vector2i) = Vector2i(x - rhs.x, y - rhs.y)

    override fun toString() = "($x, $y)"
}
