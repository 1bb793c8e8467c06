@file:JvmName("WidgetPanelViewModelKt")

package com.norletor.iqwidgetoverlay.widgetpanel.viewmodel

import com.norletor.commondynamiccontentlib.models.WidgetConfiguration
import com.norletor.commondynamiccontentshared.models.WidgetTemplate
import com.norletor.iqwidgetoverlay.common.Vector2f
import com.norletor.iqwidgetoverlay.commondynamiccontent.data.AnnotationStructure
import com.norletor.iqwidgetoverlay.commondynamiccontent.data.Geometry
import com.norletor.iqwidgetoverlay.commondynamiccontent.data.LPP2Dot0Annotation
import com.norletor.iqwidgetoverlay.commondynamiccontent.data.Rotation
import com.norletor.iqwidgetoverlay.commondynamiccontent.data.Transform

import java.util.UUID

/**
 * Builds an image annotation at the given translation with unit scale and no rotation. The default
 * IDs are fresh random UUIDs on each call, so each call is a distinct instance. id always equals
 * widgetInstanceId.
 */
fun WidgetTemplate.toLPP2Dot0Annotation(
    translate: Vector2f = Vector2f.ORIGIN,
    widgetInstanceId: String = UUID.randomUUID().toString(),
    imageResourceId: String = UUID.randomUUID().toString()
) = LPP2Dot0Annotation(
    type = "ImageAnnotation",
    geometry = Geometry(
        Transform(
            tx = translate.x,
            ty = translate.y,
            sx = 1f,
            sy = 1f,
            rotation = Rotation(0f)
        )
    ),
    structure = AnnotationStructure(
        imageResourceId = imageResourceId,
        width = size.width,
        height = size.height
    ),
    widgetConfig = WidgetConfiguration(
        id = widgetInstanceId,
        type = widgetId,
        version = widgetVersion,
        store = store
    ),
    id = widgetInstanceId
)
