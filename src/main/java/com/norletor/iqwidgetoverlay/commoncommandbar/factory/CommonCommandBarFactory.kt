/*
 * Creates one view model, hands that same instance to a new UI, and returns both as a component.
 */
package com.norletor.iqwidgetoverlay.commoncommandbar.factory

import android.content.Context

import com.norletor.iqwidgetoverlay.commoncommandbar.ui.CommonCommandBarUi
import com.norletor.iqwidgetoverlay.commoncommandbar.viewmodel.CommonCommandBarViewModel

fun buildCommonCommandBarComponent(
    context: Context
): CommonCommandBarComponent {
    val viewModel = CommonCommandBarViewModel()
    // Constructing the UI starts its work at once: it adds the button, registers listeners and
    // begins observing the view model.
    val ui = CommonCommandBarUi(
        context = context,
        viewModel = viewModel
    )
    return CommonCommandBarComponent(
        viewModel = viewModel,
        ui = ui
    )
}
