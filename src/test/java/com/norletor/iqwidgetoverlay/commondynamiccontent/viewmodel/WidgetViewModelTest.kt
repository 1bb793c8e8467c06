/*
 * Checks how a widget's bounds follow its transform: scale is applied about the widget's centre,
 * and the bounds come from its hit paths when present, otherwise from its full rectangle.
 */
package com.norletor.iqwidgetoverlay.commondynamiccontent.viewmodel

import com.norletor.commondynamiccontentlib.models.WidgetConfiguration
import com.norletor.iqwidgetoverlay.common.Area2f
import com.norletor.iqwidgetoverlay.common.Vector2f
import com.norletor.iqwidgetoverlay.commondynamiccontent.data.AnnotationStructure
import com.norletor.iqwidgetoverlay.commondynamiccontent.data.Geometry
import com.norletor.iqwidgetoverlay.commondynamiccontent.data.LPP2Dot0Annotation
import com.norletor.iqwidgetoverlay.commondynamiccontent.data.Transform
import com.norletor.iqwidgetoverlay.commondynamiccontent.viewmodel.WidgetViewModel.HitPathCommand
import com.norletor.iqwidgetoverlay.commondynamiccontent.viewmodel.WidgetViewModel.KeyedHitPath
import com.norletor.iqwidgetoverlay.commondynamiccontent.viewmodel.WidgetViewModel.Widget
import org.junit.Assert.assertEquals
import org.junit.Test

class WidgetViewModelTest {
    /**
     * A 100 x 40 widget at (100, 50), scaled by scale about its centre (150, 70).
     */
    private fun annotation(scale: Float) = LPP2Dot0Annotation(
        "ImageAnnotation", Geometry(Transform(100f, 50f, scale, scale)), AnnotationStructure("img", 100f, 40f),
        WidgetConfiguration("w1", "org.example.widgets.timer", "1.0.0", null), "w1"
    )

    @Test
    fun boundsScaleAboutTheCentreAndWithoutAHitPathFallBackToTheWidgetRectangle() {
        // Covers the left half of the 100 x 40 widget, in widget coordinates.
        val leftHalf = KeyedHitPath("left", listOf(
            HitPathCommand.MoveTo(Vector2f(0f, 0f)),
            HitPathCommand.LineTo(Vector2f(50f, 0f)),
            HitPathCommand.LineTo(Vector2f(50f, 40f)),
            HitPathCommand.Close
        ))

        // At scale 2 about (150, 70), the widget spans (50, 30) to (250, 110), and the left half
        // maps to (50, 30) to (150, 110). At scale 1 with no hit path, the bounds are the
        // rectangle (100, 50) to (200, 90).
        assertEquals(
            listOf(Area2f(50f, 30f, 150f, 110f), Area2f(100f, 50f, 200f, 90f)),
            listOf(
                Widget(annotation(2f), mapOf("left" to leftHalf)).bounds,
                Widget(annotation(1f)).bounds
            )
        )
    }
}
