package com.norletor.iqwidgetoverlay.commondynamiccontent.data

/**
 * @suppress
 * Holds information about the structure of the annotation.
 */
data class AnnotationStructure(
    val imageResourceId: String,
    val width: Float,
    val height: Float)
