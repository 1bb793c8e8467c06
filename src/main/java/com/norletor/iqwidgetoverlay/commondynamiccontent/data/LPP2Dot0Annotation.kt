package com.norletor.iqwidgetoverlay.commondynamiccontent.data

import com.norletor.commondynamiccontentlib.models.WidgetConfiguration

/**
 * @suppress
 * Structure of an annotation as defined in the LPP 2.0 spec.
 */
data class LPP2Dot0Annotation(
    val type: String,
    val geometry: Geometry,
    val structure: AnnotationStructure,
    val widgetConfig: WidgetConfiguration,
    val id: String) {
}
