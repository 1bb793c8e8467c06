/*
 * An overlay view model whose window metrics never change. It overrides the metrics stream to emit
 * only the metrics given at construction. It also takes the window rectangle straight from those
 * metrics' container area.
 */
package com.norletor.iqwidgetoverlay.overlay.viewmodel

import com.norletor.iqwidgetoverlay.common.Area2i
import com.norletor.iqwidgetoverlay.common.WindowMetrics
import com.norletor.iqwidgetoverlay.commoncommandbar.viewmodel.ForegroundPackage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow

class CommonDynamicContentOverlayViewModel(
    initialWindowMetrics: WindowMetrics,
    commonCommandBarWidthState: Flow<Float>,
    foregroundPackageState: StateFlow<ForegroundPackage>
) : OverlayViewModel(
    initialWindowMetrics,
    commonCommandBarWidthState,
    foregroundPackageState
) {
    /**
     * A cold flow, so each collector gets exactly one value and then completion.
     */
    override val windowMetricsState: Flow<WindowMetrics> = flow { emit(initialWindowMetrics) }

    /**
     * The rectangle is the container unchanged; this override uses neither the command bar width
     * nor the foreground package.
     */
    override val windowRectState: Flow<Area2i> = flow {
        windowMetricsState.collect { emit(it.container) }
    }
}
