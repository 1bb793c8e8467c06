/*
 * Pairs a widget's view model with its UI as one value.
 */
package com.norletor.iqwidgetoverlay.commondynamiccontent.factory

import com.norletor.iqwidgetoverlay.commondynamiccontent.ui.WidgetUi
import com.norletor.iqwidgetoverlay.commondynamiccontent.viewmodel.WidgetViewModel

data class WidgetComponent(
    val viewModel: WidgetViewModel,
    val ui: WidgetUi)
