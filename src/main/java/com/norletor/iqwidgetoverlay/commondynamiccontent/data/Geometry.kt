/*
 * Wraps one Transform, so equality, hashing and copy() depend only on that field.
 */
package com.norletor.iqwidgetoverlay.commondynamiccontent.data

data class Geometry(
    val transform: Transform,
)
