/*
 * Wires the command bar view model's width and foreground-package streams into an overlay view
 * model. The second factory builds the common-dynamic-content subclass but returns it typed as the
 * base OverlayViewModel, so callers handle both alike.
 */
package com.norletor.iqwidgetoverlay.overlay.factory

import com.norletor.iqwidgetoverlay.common.WindowMetrics
import com.norletor.iqwidgetoverlay.commoncommandbar.viewmodel.CommonCommandBarViewModel
import com.norletor.iqwidgetoverlay.overlay.viewmodel.CommonDynamicContentOverlayViewModel
import com.norletor.iqwidgetoverlay.overlay.viewmodel.OverlayViewModel

fun buildOverlayViewModel(windowMetrics: WindowMetrics, ccb: CommonCommandBarViewModel): OverlayViewModel =
    OverlayViewModel(windowMetrics, ccb.commonCommandBarWidth, ccb.foregroundPackageState)

fun buildCDCOverlayViewModel(windowMetrics: WindowMetrics, ccb: CommonCommandBarViewModel): OverlayViewModel =
    CommonDynamicContentOverlayViewModel(windowMetrics, ccb.commonCommandBarWidth, ccb.foregroundPackageState)
