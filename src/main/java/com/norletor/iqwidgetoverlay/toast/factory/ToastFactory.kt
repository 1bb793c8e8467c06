/*
 * Builds a toast view model and the UI bound to that same instance, so messages sent through the
 * returned view model reach that UI.
 */
package com.norletor.iqwidgetoverlay.toast.factory

import android.content.Context

import com.norletor.iqwidgetoverlay.common.WindowMetrics
import com.norletor.iqwidgetoverlay.toast.ui.ToastUI
import com.norletor.iqwidgetoverlay.toast.viewmodel.ToastViewModel

fun buildToastComponent(context: Context, windowMetrics: WindowMetrics): ToastComponent {
    val viewModel = ToastViewModel()
    // Constructing ToastUI starts collecting the view model's messages right away, so the view
    // model has to exist first.
    val ui = ToastUI(context, viewModel, windowMetrics)
    return ToastComponent(viewModel, ui)
}
