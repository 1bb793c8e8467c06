/*
 * Derives the panel's visibility from three state flows, showing or hiding the panel button as a
 * side effect. It turns clicked widget templates into image annotations and emits them on a shared
 * flow. Home-key input arriving through the input receiver stub and the home-button broadcast both
 * call hidePanel. Adding a template also hides the panel, after the annotation is emitted.
 */
package com.norletor.iqwidgetoverlay.widgetpanel.viewmodel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.ISMARTInputReceiver
import android.view.InputEvent

import com.norletor.commondynamiccontentlib.models.WidgetConfiguration
import com.norletor.commondynamiccontentshared.models.WidgetTemplate
import com.norletor.iqwidgetoverlay.common.Vector2f
import com.norletor.iqwidgetoverlay.commondynamiccontent.data.AnnotationStructure
import com.norletor.iqwidgetoverlay.commondynamiccontent.data.Geometry
import com.norletor.iqwidgetoverlay.commondynamiccontent.data.LPP2Dot0Annotation
import com.norletor.iqwidgetoverlay.commondynamiccontent.data.Rotation
import com.norletor.iqwidgetoverlay.commondynamiccontent.data.Transform

import java.util.UUID

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.combine

import timber.log.Timber

/**
 * Extends the binder stub, so the UI registers this view model itself as the input receiver.
 */
class WidgetPanelViewModel(
    isOverlayHiddenState: Flow<Boolean>,
    isWidgetPanelVisibleState: Flow<Boolean>,
    isiQPlayerForegroundState: Flow<Boolean>,
    showPanelButton: () -> Unit,
    hidePanelButton: () -> Unit,
    val hidePanel: () -> Unit
) : ISMARTInputReceiver.Stub() {

    /**
     * With unlimited extra buffer, tryEmit never fails for lack of space; with no subscriber,
     * emissions are dropped because there is no replay.
     */
    private val _newAnnotationFlow = MutableSharedFlow<LPP2Dot0Annotation>(extraBufferCapacity = Int.MAX_VALUE)

    val newAnnotationFlow: Flow<LPP2Dot0Annotation> get() = _newAnnotationFlow

    /**
     * Do not show the panel button if the overlay is hidden, or iQPlayer is in focus.
     */
    val isVisibleState = combine(
        isiQPlayerForegroundState,
        isWidgetPanelVisibleState,
        isOverlayHiddenState
    ) { isiQPlayerFG: Boolean, isPanelVisible: Boolean, isOverlayHidden: Boolean ->
        if (isOverlayHidden || isiQPlayerFG) hidePanelButton() else showPanelButton()
        // The button depends only on the overlay and player states, while the panel also needs
        // isPanelVisible; combine emits only after all three flows have emitted once.
        !isOverlayHidden && !isiQPlayerFG && isPanelVisible
    }

    fun addWidgetTemplate(widgetTemplate: WidgetTemplate, viewPos: Vector2f, viewSize: Vector2f) {
        // Centers the template in the view. For position (0,0), view size (1920,1080) and a
        // 400×200 template, translate = (960,540) − (200,100) = (760,440).
        with(widgetTemplate.toLPP2Dot0Annotation(viewPos + viewSize / 2f - Vector2f(widgetTemplate.size.width, widgetTemplate.size.height) / 2f)) {
            _newAnnotationFlow.tryEmit(this)
        }
        hidePanel()
    }

    /**
     * Every delivered event hides the panel; the event itself is used only for logging.
     */
    override fun onInputEvent(inputEvent: InputEvent, policyFlags: Int) {
        Timber.d("Received input event = $inputEvent")
        hidePanel()
    }

    /**
     * Registered by the UI for the home-button broadcast action and unregistered on detach.
     */
    val homeButtonInputReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Timber.d("Received home button input")
            hidePanel()
        }
    }
}

/**
 * Builds an image annotation at the given translation with unit scale and no rotation. The default
 * IDs are fresh random UUIDs on each call, so each call is a distinct instance. id always equals
 * widgetInstanceId.
 */
fun WidgetTemplate.toLPP2Dot0Annotation(
    translate: Vector2f = Vector2f.ORIGIN,
    widgetInstanceId: String = UUID.randomUUID().toString(),
    imageResourceId: String = UUID.randomUUID().toString()
) = LPP2Dot0Annotation(
    type = "ImageAnnotation",
    geometry = Geometry(
        Transform(
            tx = translate.x,
            ty = translate.y,
            sx = 1f,
            sy = 1f,
            rotation = Rotation(0f)
        )
    ),
    structure = AnnotationStructure(
        imageResourceId = imageResourceId,
        width = size.width,
        height = size.height
    ),
    widgetConfig = WidgetConfiguration(
        id = widgetInstanceId,
        type = widgetId,
        version = widgetVersion,
        store = store
    ),
    id = widgetInstanceId
)
