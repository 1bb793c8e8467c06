/*
 * Pairs the widget panel's view model with its UI for callers needing both.
 */
package com.norletor.iqwidgetoverlay.widgetpanel.factory

import com.norletor.iqwidgetoverlay.widgetpanel.ui.WidgetPanelUi
import com.norletor.iqwidgetoverlay.widgetpanel.viewmodel.WidgetPanelViewModel

data class WidgetPanelComponent(
    val viewModel: WidgetPanelViewModel,
    val ui: WidgetPanelUi,
)
