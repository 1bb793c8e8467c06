/*
 * Keeps one widget's touch input region, and its no-touch region when a manager is given, in step
 * with the widget's view model. At construction it registers the annotation's rectangle, shifted
 * by the host view's screen offset, and keeps the id it gets back. Each widgetChangedEvent
 * replaces that region with the widget's hit path or bounds and rebuilds the no-touch region. Flag
 * events change only the no-touch flags. Both kinds of change end with refreshOverlay. Cancelling
 * the job removes the region and the layout listener and destroys the no-touch manager.
 */
package com.norletor.iqwidgetoverlay.commondynamiccontent.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.Region
import android.view.View

import com.norletor.commonframework.input.NoTouchRegion
import com.norletor.commonframework.input.SMARTNoTouchRegionManager
import com.norletor.iqwidgetoverlay.commondynamiccontent.viewmodel.WidgetViewModel
import com.norletor.widgetinputregion.WidgetInputRegionManager

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

import timber.log.Timber

import kotlin.coroutines.CoroutineContext

class WidgetUi(
    private val commonDynamicContentView: View,
    private val inputRegionManager: WidgetInputRegionManager,
    private val notouchManager: SMARTNoTouchRegionManager?,
    private val viewModel: WidgetViewModel,
) : CoroutineScope {
    /**
     * Cancelling this job, as destroyWidget does through cancel, stops both flow collections and
     * runs the cleanup registered in init.
     */
    private val job: CompletableJob = Job()
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    // Used to draw the input region over the widget.
    private val paint = Paint()

    // Input region tracking variables.
    private var inputRegionMap = inputRegionManager.allWidgetInputRegions
    /**
     * Left and top come from the transform's translation, and the size from the structure. For
     * example, tx=10, ty=20, width=100 and height=50 give the rectangle (10, 20, 110, 70) in view
     * coordinates.
     */
    private val initialRegion = viewModel.initialAnnotation.run {
        val left = geometry.transform.tx.toInt()
        val top = geometry.transform.ty.toInt()
        val width = structure.width.toInt()
        val height = structure.height.toInt()
        return@run Region(Rect(left, top, width + left, height + top))
    }
    /**
     * Starts with the same rectangle. updateNoTouchRegion later rebuilds it from the widget's
     * bounds and carries its flags over.
     */
    private var notouchRegion = NoTouchRegion(initialRegion)
    /**
     * The host view's x and y on screen, written by getLocationOnScreen.
     */
    private val screenOffset = intArrayOf(0, 0)
    /**
     * Empty until init registers the region. It is then used for every update and for removal.
     */
    private var inputRegionId: String = ""

    init {
        // A 3-pixel outline is used, so draw shows only the region's edges.
        paint.strokeWidth = 3f
        paint.style = Paint.Style.STROKE

        // The offset is read once now, and the listener keeps it current after relayout. Every
        // region is translated by it.
        commonDynamicContentView.getLocationOnScreen(screenOffset)
        val layoutChangeListener = View.OnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
            v.getLocationOnScreen(screenOffset)
        }
        commonDynamicContentView.addOnLayoutChangeListener(layoutChangeListener)

        // A copy is translated so that initialRegion stays in view coordinates. With an offset of
        // (0, 40), (10, 20, 110, 70) becomes (10, 60, 110, 110).
        val screenRegion = Region(initialRegion)
        screenRegion.translate(screenOffset[0], screenOffset[1])

        inputRegionId = inputRegionManager.addWidgetInputRegion(screenRegion)
        viewModel.refreshOverlay()

        observeViewModel()

        // Cleanup runs when the job completes and uses the stored listener and region id.
        job.invokeOnCompletion {
            commonDynamicContentView.removeOnLayoutChangeListener(layoutChangeListener)
            removeInputRegion()
            notouchManager?.destroy()
        }
    }

    private val drawRegion = Region()
    /**
     * Draws the registered region, shifted back into view coordinates, as a red bounding box and a
     * blue outline. If inputRegionMap has no entry for inputRegionId, nothing is drawn.
     */
    fun draw(canvas: Canvas) {
        inputRegionMap[inputRegionId]?.let {
            drawRegion.set(it)
            drawRegion.translate(-screenOffset[0], -screenOffset[1])
            paint.color = Color.RED
            if (drawRegion.bounds != null) {
                canvas.drawRect(drawRegion.bounds, paint)
            }
            paint.color = Color.BLUE
            canvas.drawPath(drawRegion.boundaryPath, paint)
        }
    }

    private fun observeViewModel() {
        // Flag events are collected only when a no-touch manager exists.
        notouchManager?.let {
            viewModel.notouchFlagsChangedEvent
                .onEach { updateNoTouchFlags(it) }
                .launchIn(this)
        }

        viewModel.widgetChangedEvent
            .onEach { handleWidgetChange(it) }
            .launchIn(this)
    }

    private fun handleWidgetChange(widget: WidgetViewModel.Widget) {
        updateInputRegion(widget)

        notouchManager?.let { updateNoTouchRegion(widget) }

        viewModel.refreshOverlay()
    }

    private fun updateInputRegion(widget: WidgetViewModel.Widget) {
        val region = Region().apply {
            // A non-empty hit path sets the region to the path clipped to the path's bounds.
            // Otherwise the widget's bounds rectangle is used. In both cases the region is then
            // moved to screen coordinates.
            if (widget.hitPath.isNotEmpty) {
                setPath(widget.hitPath.toAndroidPath(), widget.hitPath.bounds.toAndroidRegion())
            } else {
                set(widget.bounds.toAndroidRegion())
            }
            translate(screenOffset[0], screenOffset[1])
        }

        inputRegionManager.updateWidgetInputRegion(inputRegionId, region)
        // This map is read again here so that draw uses the updated region.
        inputRegionMap = inputRegionManager.allWidgetInputRegions
        Timber.i("Updated input region id '$inputRegionId' for widget '${widget.id}'.")
    }

    private fun updateNoTouchRegion(widget: WidgetViewModel.Widget) {
        val region = Region(widget.bounds.toAndroidRect())
        // The old flags are carried over, so a change of bounds keeps the last value set by
        // updateNoTouchFlags.
        val flags = notouchRegion.flags
        notouchRegion = NoTouchRegion(region).apply {
            this.flags = flags
        }
        notouchManager?.setNoTouchRegion(notouchRegion)
    }

    private fun updateNoTouchFlags(flags: Int) {
        // The current region is changed in place and sent to the manager again.
        notouchRegion.flags = flags
        notouchManager?.setNoTouchRegion(notouchRegion)
    }

    private fun removeInputRegion() {
        inputRegionManager.removeWidgetInputRegion(inputRegionId)
        viewModel.refreshOverlay()
        Timber.i(
            "Removed input region $inputRegionId for widget " +
                    "'${viewModel.initialAnnotation.widgetConfig.id}'"
        )
    }

    /**
     * Replays the commands in order. A LineTo before any MoveTo starts from (0, 0), as Path does.
     */
    private fun WidgetViewModel.HitPath.toAndroidPath() = Path().apply {
        commands.forEach { cmd ->
            when (cmd) {
                is WidgetViewModel.HitPathCommand.MoveTo -> moveTo(cmd.dest.x, cmd.dest.y)
                is WidgetViewModel.HitPathCommand.LineTo -> lineTo(cmd.dest.x, cmd.dest.y)
                is WidgetViewModel.HitPathCommand.Close -> close()
            }
        }
    }
}
