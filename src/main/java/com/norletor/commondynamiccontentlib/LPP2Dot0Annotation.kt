/*
 * Data holder for an optional widget configuration that defaults to null.
 */
package com.norletor.commondynamiccontentlib

import com.norletor.commondynamiccontentlib.models.WidgetConfiguration

data class LPP2Dot0Annotation(
    val widgetConfig: WidgetConfiguration? = null
)
