package com.norletor.iqwidgetoverlay.commondynamiccontent.data

/**
 * @suppress
 * Holds geometry information about the transformation of the annotation.
 */
data class Transform(
    var tx: Float = 0f,
    var ty: Float = 0f,
    var sx: Float = 0f,
    var sy: Float = 0f,
    val rotation: Rotation = Rotation()
) {
}
