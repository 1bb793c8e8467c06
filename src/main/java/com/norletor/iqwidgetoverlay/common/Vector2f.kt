package com.norletor.iqwidgetoverlay.common

data class Vector2f(val x: Float = 0.0f, val y: Float = 0.0f) {
    operator fun plus(rhs: Vector2f) = Vector2f(x + rhs.x, y + rhs.y)
    operator fun minus(rhs: Vector2f) = Vector2f(x - rhs.x, y - rhs.y)
    operator fun unaryMinus() = Vector2f(-x, -y)
    /**
     * Dividing by zero gives infinity or NaN.
     */
    operator fun div(s: Float) = Vector2f(x / s, y / s)
    /**
     * Multiplies component-wise, e.g. (2, 3) * (4, 5) = (8, 15).
     */
    operator fun times(s: Vector2f) = Vector2f(x * s.x, y * s.y)

    // Compares coordinates as primitive floats rather than with Float.compare.
    override fun equals(other: Any?) = other is Vector2f && other.x == x && other.y == y

    override fun hashCode() = x.hashCode() * 31 + y.hashCode()

    override fun toString() = "($x, $y)"

    companion object {
        val ORIGIN = Vector2f()
    }
}
