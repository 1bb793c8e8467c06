/*
 * Relays outside-touch positions from the capture view to any collectors as a hot stream of
 * points.
 */
package com.norletor.iqwidgetoverlay.outsidepointercapture.viewmodel

import com.norletor.iqwidgetoverlay.common.Vector2f
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

class OutsidePointerCaptureViewModel {
    /**
     * No replay and an unbounded extra buffer, so tryEmit never fails for lack of space; with no
     * collectors, the points are simply dropped.
     */
    private val _outsidePointerDownFlow = MutableSharedFlow<Vector2f>(0, Int.MAX_VALUE)
    val outsidePointerDownFlow: Flow<Vector2f> = _outsidePointerDownFlow

    fun outsidePointerDown(pointerX: Float, pointerY: Float) {
        _outsidePointerDownFlow.tryEmit(Vector2f(pointerX, pointerY))
    }
}
