package com.norletor.iqwidgetoverlay.commondynamiccontent.data

/**
 * @suppress
 * Holds geometry information about the rotation of the annotation.
 */
data class Rotation(var angle: Float = 0f) {
}
