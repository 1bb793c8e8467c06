/*
 * Turns a widget's annotation updates, hit-path additions and removals, and pointer presses into
 * two streams: a debounced Widget snapshot and a 0/1 flag for whether the pointer is down inside
 * that widget. Callers push input through updateAnnotation, addHitPath, removeHitPath,
 * widgetPointerDown and widgetPointerUp, each of which calls tryEmit on a shared flow with no
 * replay, so values emitted while nothing collects are lost. Hit-path events are folded into a map
 * and combined with the latest annotation into a Widget. The Widget scales and places the path
 * commands and derives the bounds that the pointer flag tests.
 */
package com.norletor.iqwidgetoverlay.commondynamiccontent.viewmodel

import com.norletor.iqwidgetoverlay.common.Area2f
import com.norletor.iqwidgetoverlay.common.Vector2f
import com.norletor.iqwidgetoverlay.commondynamiccontent.data.LPP2Dot0Annotation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onStart
import kotlin.math.max
import kotlin.math.min

/**
 * Viewmodel to help manage the state of a widget.
 */
class WidgetViewModel(
    val initialAnnotation: LPP2Dot0Annotation,
    val enableFocus: () -> Unit,
    val refreshOverlay: () -> Unit
) {
    sealed class HitPathEvent {
        data class Add(val hitPath: KeyedHitPath) : HitPathEvent()
        data class Remove(val hitPathId: String) : HitPathEvent()
    }

    /**
     * The unbounded extra buffer lets tryEmit succeed without suspending whenever a collector is
     * present, so the non-suspending add and remove calls keep every event.
     */
    private val hitPathEventFlow: MutableSharedFlow<HitPathEvent> =
        MutableSharedFlow(extraBufferCapacity = Int.MAX_VALUE)

    // Folds add/remove events into the current map of hit paths, emitting on every change
    private val hitPathMapEvent = flow {
        // The map lives inside the flow builder, so each collector builds its own map from only
        // the events it receives after subscribing.
        var hitPathMap: Map<String, KeyedHitPath> = emptyMap()
        hitPathEventFlow.collect { event ->
            when (event) {
                is HitPathEvent.Add -> {
                    // An Add for an id already holding an equal path emits nothing, which avoids a
                    // widget rebuild; an Add with different commands replaces the entry.
                    if (!hitPathMap.containsKey(event.hitPath.id) || event.hitPath != hitPathMap[event.hitPath.id]) {
                        hitPathMap = hitPathMap + (event.hitPath.id to event.hitPath)
                        emit(hitPathMap)
                    }
                }
                is HitPathEvent.Remove -> {
                    // Remove always emits, even when the id is absent.
                    hitPathMap = hitPathMap - event.hitPathId
                    emit(hitPathMap)
                }
            }
        }
    }

    private val annotationChangeFlow: MutableSharedFlow<LPP2Dot0Annotation> =
        MutableSharedFlow(extraBufferCapacity = Int.MAX_VALUE)
    /**
     * combine emits nothing until at least one annotation and one hit-path map have arrived.
     * debounce(50) then keeps only the last snapshot of any burst that arrives less than 50 ms
     * apart.
     */
    val widgetChangedEvent: Flow<Widget> = combine(
        annotationChangeFlow,
        hitPathMapEvent
    ) { annotation, hitPaths -> Widget(annotation, hitPaths) }
        .debounce(50)

    fun updateAnnotation(ann: LPP2Dot0Annotation) {
        annotationChangeFlow.tryEmit(ann)
    }

    fun addHitPath(hitPath: KeyedHitPath) {
        hitPathEventFlow.tryEmit(HitPathEvent.Add(hitPath))
    }

    fun removeHitPath(hitPathId: String) {
        hitPathEventFlow.tryEmit(HitPathEvent.Remove(hitPathId))
    }

    data class KeyedHitPath(val id: String, val commands: List<HitPathCommand>) {
        /**
         * Paths are equal when their ids match and their command lists have the same length and
         * equal elements in order.
         */
        override fun equals(other: Any?): Boolean {
            return other is KeyedHitPath &&
                    id == other.id &&
                    commands.size == other.commands.size &&
                    commands.zip(other.commands).all { (first, second) -> first == second }
        }
    }

    private val pointerPositionFlow: MutableSharedFlow<Vector2f?> =
        MutableSharedFlow(extraBufferCapacity = Int.MAX_VALUE)
    /**
     * The leading null gives combine a pointer value at once, so the flag reads 0 before the first
     * press.
     */
    private val pointerPositionChangedEvent = pointerPositionFlow.onStart {
        emit(null)
    }

    // 1 while the pointer is down inside the widget's bounds, otherwise 0
    val notouchFlagsChangedEvent: Flow<Int> = combine(pointerPositionChangedEvent, widgetChangedEvent) { pointerPosition, widget ->
        if (pointerPosition != null && widget.bounds.contains(pointerPosition)) {
            1
        } else {
            0
        }
    }

    /**
     * Only the press position is recorded, so the flag reflects where the pointer went down, not
     * later movement.
     */
    fun widgetPointerDown(pointerPosition: Vector2f) {
        pointerPositionFlow.tryEmit(pointerPosition)
    }

    fun widgetPointerUp() {
        pointerPositionFlow.tryEmit(null)
    }

    /**
     * Commands are scaled, then offset by position plus (originalSize minus size) / 2, which
     * scales them about the centre of the unscaled box. For example, tx=10, ty=20, sx=sy=2 and a
     * 100x50 structure give a size of 200x100. The point (5,5) becomes (10,10), then (20,30), then
     * (70,55), and finally (-30,5).
     */
    class Widget(annotation: LPP2Dot0Annotation, hitPaths: Map<String, KeyedHitPath> = emptyMap()) {
        private val position = annotation.geometry.transform.let { Vector2f(it.tx, it.ty) }
        private val scale = annotation.geometry.transform.let { Vector2f(it.sx, it.sy) }
        private val originalSize = annotation.structure.let { Vector2f(it.width, it.height) }
        private val size = originalSize * scale
        val id = annotation.widgetConfig.id
        val hitPath = HitPath(hitPaths.mapValues { (_, value) ->
            value.commands.map { command ->
                command
                    .scale(scale)
                    .translate(position)
                    .translate(originalSize / 2f)
                    .translate(-size / 2f)
            }
        }.values.toList().flatten())
        /**
         * With no MoveTo or LineTo, the bounds fall back to a box from position that extends by
         * the scaled size.
         */
        val bounds = when {
            hitPath.isNotEmpty -> hitPath.bounds
            else -> Area2f(position.x, position.y, position.x + size.x, position.y + size.y)
        }
    }

    data class HitPath(val commands: List<HitPathCommand>) {
        /**
         * Close carries no point and is skipped. With no points, minPoint stays at Float.MAX_VALUE
         * and maxPoint at -Float.MAX_VALUE, giving inverted bounds that Widget avoids by checking
         * isNotEmpty.
         */
        private val minPoint = commands.fold(Vector2f(Float.MAX_VALUE, Float.MAX_VALUE)) { acc, command ->
            when (command) {
                is HitPathCommand.MoveTo -> Vector2f(
                    min(acc.x, command.dest.x),
                    min(acc.y, command.dest.y)
                )
                is HitPathCommand.LineTo -> Vector2f(
                    min(acc.x, command.dest.x),
                    min(acc.y, command.dest.y)
                )
                is HitPathCommand.Close -> acc
            }
        }

        private val maxPoint = commands.fold(Vector2f(-Float.MAX_VALUE, -Float.MAX_VALUE)) { acc, command ->
            when (command) {
                is HitPathCommand.MoveTo -> Vector2f(
                    max(acc.x, command.dest.x),
                    max(acc.y, command.dest.y)
                )
                is HitPathCommand.LineTo -> Vector2f(
                    max(acc.x, command.dest.x),
                    max(acc.y, command.dest.y)
                )
                is HitPathCommand.Close -> acc
            }
        }
        val bounds = Area2f(minPoint.x, minPoint.y, maxPoint.x, maxPoint.y)
        val isNotEmpty: Boolean get() = commands.any { it is HitPathCommand.LineTo || it is HitPathCommand.MoveTo }
    }

    sealed class HitPathCommand {
        data class MoveTo(val dest: Vector2f) : HitPathCommand()
        data class LineTo(val dest: Vector2f) : HitPathCommand()
        object Close : HitPathCommand()

        /**
         * Two commands match when they are the same kind and, for MoveTo and LineTo, have equal
         * destinations.
         */
        override fun equals(other: Any?): Boolean {
            return when (other) {
                is MoveTo -> this is MoveTo && this.dest == other.dest
                is LineTo -> this is LineTo && this.dest == other.dest
                is Close -> this is Close
                else -> false
            }
        }

        /**
         * Close has no point, so it is returned unchanged by both translate and scale.
         */
        fun translate(distance: Vector2f) = when (this) {
            is MoveTo -> MoveTo(distance + this.dest)
            is LineTo -> LineTo(distance + this.dest)
            is Close -> this
        }

        fun scale(scale: Vector2f) = when (this) {
            is MoveTo -> MoveTo(scale * this.dest)
            is LineTo -> LineTo(scale * this.dest)
            is Close -> this
        }
    }
}
