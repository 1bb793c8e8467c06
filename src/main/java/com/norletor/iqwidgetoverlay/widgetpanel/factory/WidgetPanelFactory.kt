/*
 * Wires a widget panel view model to state taken from the overlay and common command bar view
 * models, then builds the panel UI on top of it.
 */
package com.norletor.iqwidgetoverlay.widgetpanel.factory

import android.content.Context

import com.norletor.iqwidgetoverlay.commoncommandbar.viewmodel.CommonCommandBarViewModel
import com.norletor.iqwidgetoverlay.overlay.viewmodel.OverlayViewModel
import com.norletor.iqwidgetoverlay.widgetpanel.ui.WidgetPanelUi
import com.norletor.iqwidgetoverlay.widgetpanel.viewmodel.WidgetPanelViewModel

fun buildWidgetPanelComponent(
    context: Context,
    commonCommandBarViewModel: CommonCommandBarViewModel,
    overlayViewModel: OverlayViewModel,
): WidgetPanelComponent {
    // The last three arguments are method references bound to this commonCommandBarViewModel
    // instance, so calls made through them from the panel view model act on that instance.
    val widgetPanelViewModel = WidgetPanelViewModel(
        overlayViewModel.isOverlayHiddenState,
        commonCommandBarViewModel.isWidgetPanelVisibleState,
        commonCommandBarViewModel.isiQPlayerForegroundState,
        commonCommandBarViewModel::showWidgetPanelButton,
        commonCommandBarViewModel::hideWidgetPanelButton,
        commonCommandBarViewModel::hideWidgetPanel
    )

    val widgetPanelUi = WidgetPanelUi(
        context,
        widgetPanelViewModel,
    )
    return WidgetPanelComponent(widgetPanelViewModel, widgetPanelUi)
}
