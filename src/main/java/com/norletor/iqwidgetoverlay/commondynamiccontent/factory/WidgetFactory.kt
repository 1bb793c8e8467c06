/*
 * Builds one widget's view model and UI and returns them together as a WidgetComponent. The view
 * model's callbacks are bound method references to the shared overlay view model's
 * enableTouchFocus and refresh, so every widget built here reports to the same overlay.
 */
package com.norletor.iqwidgetoverlay.commondynamiccontent.factory

import android.view.View

import com.norletor.commonframework.input.SMARTNoTouchRegionManager
import com.norletor.iqwidgetoverlay.commondynamiccontent.data.LPP2Dot0Annotation
import com.norletor.iqwidgetoverlay.commondynamiccontent.ui.WidgetUi
import com.norletor.iqwidgetoverlay.commondynamiccontent.viewmodel.WidgetViewModel
import com.norletor.iqwidgetoverlay.overlay.viewmodel.OverlayViewModel
import com.norletor.widgetinputregion.WidgetInputRegionManager

class WidgetFactory(
    private val overlayViewModel: OverlayViewModel
) {
    fun build(
        cdcView: View,
        ann: LPP2Dot0Annotation,
        inputRegionManager: WidgetInputRegionManager,
        notouchManager: SMARTNoTouchRegionManager?,
    ): WidgetComponent {

        // The model is created before the UI because WidgetUi reads the model's initial annotation
        // and subscribes to its events while it is being constructed.
        val model = WidgetViewModel(
            ann,
            overlayViewModel::enableTouchFocus,
            overlayViewModel::refresh
        )

        val ui = WidgetUi(
            commonDynamicContentView = cdcView,
            inputRegionManager = inputRegionManager,
            notouchManager = notouchManager,
            viewModel = model
        )

        return WidgetComponent(model, ui)
    }
}
