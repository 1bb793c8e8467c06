/*
 * Pairs a toast's view model with the UI that observes it, so both travel together.
 */
package com.norletor.iqwidgetoverlay.toast.factory

import com.norletor.iqwidgetoverlay.toast.ui.ToastUI
import com.norletor.iqwidgetoverlay.toast.viewmodel.ToastViewModel

data class ToastComponent(
    val viewModel: ToastViewModel,
    val ui: ToastUI,
)
