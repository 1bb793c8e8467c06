/*
 * Derives the overlay window's layout from window metrics, the common command bar width and a
 * touch privilege, and decides when the overlay hides for certain foreground apps. Width changes
 * fold into the metrics, then combine with the privilege and a debounced refresh signal into
 * LayoutParams. Each result is copied into a state flow that layoutContainer reads. That copy only
 * changes while layoutParamsState is collected, so until then it holds initialLayoutParams.
 */
package com.norletor.iqwidgetoverlay.overlay.viewmodel

import com.norletor.iqwidgetoverlay.common.Area2i
import com.norletor.iqwidgetoverlay.common.WindowMetrics
import com.norletor.iqwidgetoverlay.commoncommandbar.viewmodel.ForegroundPackage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart

@Suppress("LeakingThis")
open class OverlayViewModel(
    initialWindowMetrics: WindowMetrics,
    val commonCommandBarWidthState: Flow<Float>,
    foregroundPackageState: StateFlow<ForegroundPackage>
) {
    data class LayoutParams(val container: Area2i, val touchPrivilege: TouchPrivilege) {
        override fun toString(): String = "container = $container, touchPrivilege = $touchPrivilege"
    }
    enum class TouchPrivilege {None, Touch, TouchFocus}
    val initialLayoutParams = LayoutParams(initialWindowMetrics.container, TouchPrivilege.Touch)

    private val _touchPrivilegeState = MutableStateFlow(TouchPrivilege.TouchFocus)

    /**
     * Each width replaces the previous one on the cached metrics, so this emits the initial
     * metrics first and then one value per width.
     */
    protected open val windowMetricsState: Flow<WindowMetrics> = 
        flow {
            var cachedWindowMetrics = initialWindowMetrics

            emit(cachedWindowMetrics)

            commonCommandBarWidthState.collect { commandBarWidth ->
                cachedWindowMetrics = cachedWindowMetrics.withCommonCommandBarWidth(commandBarWidth)
                emit(cachedWindowMetrics)
            }
        }

    //  refreshEvent まとめて変更されたLayoutParamsState更新を行う
    private val refreshFlow = MutableSharedFlow<Unit>(extraBufferCapacity = Int.MAX_VALUE)
    /**
     * onStart lets combine emit before any refresh call, and debounce(100) keeps only the last
     * signal of a burst, so three refresh calls within 100 ms give one rebuild.
     */
    private val refreshEvent: Flow<Unit> = refreshFlow.onStart { emit(Unit) }.debounce(100)

    open val windowRectState: Flow<Area2i> =
        combine(windowMetricsState, commonCommandBarWidthState){ windowMetrics, commonCommandBarWidth ->
            windowMetrics.withCommonCommandBarWidth(commonCommandBarWidth).container
        }
    /**
     * lazy builds the combine on first access, after subclass initializers have run, so an
     * overridden windowRectState is the one used.
     */
    val layoutParamsState: Flow<LayoutParams> by lazy {
        combine(refreshEvent, windowRectState, _touchPrivilegeState) {_, windowRect, touchPrivilege -> LayoutParams(windowRect, touchPrivilege).also{ _layoutParamsState.value = it }}
    }


    @Suppress("PropertyName")
    internal val _layoutParamsState = MutableStateFlow(initialLayoutParams)


    fun enableTouchFocus(){
        _touchPrivilegeState.value = TouchPrivilege.TouchFocus

    }
    fun enableTouch(){
        _touchPrivilegeState.value = TouchPrivilege.Touch

    }

    fun disableTouch(){
        _touchPrivilegeState.value = TouchPrivilege.None
    }

    internal val appRequiresOverlayHiddenList = arrayOf<String>(
        "com.norletor.commonsettings",
        "com.norletor.smartsignin",
        "com.norletor.smartink",
    )
    /**
     * True only for a Known package whose name equals a list entry exactly.
     */
    val isOverlayHiddenState =
        foregroundPackageState.map { it is ForegroundPackage.Known && appRequiresOverlayHiddenList.any{ hidingPackage-> it.packageName == hidingPackage }}





    /**
     * @desc: レイアウトパラメータの更新のため、refreshEvent を強制的に発行します。
     */
    fun refresh(){
        // With the unbounded extra buffer, tryEmit does not fail for lack of room.
        refreshFlow.tryEmit(Unit)
    }


    val layoutContainer: Area2i
        get() = _layoutParamsState.value.container
}
