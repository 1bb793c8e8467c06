package com.norletor.stubs

import android.os.IBinder
import android.view.ISMARTInputReceiver
import android.view.KeyEvent
import com.norletor.commonframework.input.InputEventFilter
import com.norletor.commonframework.input.NoTouchRegion
import com.norletor.commonframework.input.NoTouchRegionHandle

/**
 * Stand-in for the display's input service ("smart_input"): hands a key press to each registered
 * receiver whose filter takes that key code.
 */
class InputServiceStandIn {
    val receivers = mutableMapOf<ISMARTInputReceiver, InputEventFilter>()

    fun registerInputReceiver(receiver: ISMARTInputReceiver, filter: InputEventFilter) {
        receivers[receiver] = filter
    }

    fun unregisterInputReceiver(receiver: ISMARTInputReceiver) {
        receivers -= receiver
    }

    fun reset() = receivers.clear()

    fun press(keyCode: Int) = receivers.filterValues { keyCode in it.keyCodes }.keys.forEach {
        it.onInputEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode), 0)
    }
}

/**
 * Stand-in for the display's no-touch service ("smart_notouch"): lends up to capacity regions
 * and keeps the last region and flags set for each.
 */
class NoTouchServiceStandIn {
    val regions = linkedMapOf<NoTouchRegionHandle, NoTouchRegion?>()
    var capacity = 4
    private var next = 0

    fun reset() {
        regions.clear()
        capacity = 4
    }

    fun acquireNoTouchRegion(windowToken: IBinder?): NoTouchRegionHandle? {
        if (regions.size >= capacity) return null
        return NoTouchRegionHandle("region-${next++}").also { regions[it] = null }
    }

    fun setNoTouchRegion(handle: NoTouchRegionHandle, region: NoTouchRegion) {
        if (handle in regions) regions[handle] = region
    }

    fun releaseNoTouchRegion(handle: NoTouchRegionHandle) {
        regions -= handle
    }
}
