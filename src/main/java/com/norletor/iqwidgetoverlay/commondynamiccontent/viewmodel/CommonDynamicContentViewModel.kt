/*
 * Turns string-encoded method calls, each a method name plus a JSON array of arguments, into typed
 * ApiEvent values. Callers push an InvokeMessage through invoke, which queues it in a shared flow.
 * apiEvent parses each message with parseInvokeMessage as it is collected. Each branch that reads
 * arguments first checks their count with whenSufficientArguments. Hit paths are turned into
 * KeyedHitPath command lists by a small SVG path reader. The injected flows, locale and touch
 * callbacks are exposed as given for consumers of this view model.
 */
package com.norletor.iqwidgetoverlay.commondynamiccontent.viewmodel

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.norletor.iqwidgetoverlay.common.Area2i
import com.norletor.iqwidgetoverlay.common.Vector2f
import com.norletor.iqwidgetoverlay.commondynamiccontent.data.LPP2Dot0Annotation
import com.norletor.iqwidgetoverlay.commondynamiccontent.viewmodel.WidgetViewModel.HitPathCommand
import com.norletor.iqwidgetoverlay.commondynamiccontent.viewmodel.WidgetViewModel.KeyedHitPath
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.map
import timber.log.Timber

class CommonDynamicContentViewModel(
    private val gson: Gson,
    val newWidget: Flow<LPP2Dot0Annotation>,
    val localeCode: String,
    val outsidePointerDownEvent: Flow<Vector2f>,
    val isOverlayHiddenState: Flow<Boolean>,
    val enableTouch: () -> Unit,
    val enableTouchFocus: () -> Unit,
    val disableTouch: () -> Unit,
    private val getLayoutContainer: () -> Area2i
) {
    /**
     * The public function shares its name with the private constructor lambda and simply calls it,
     * so callers get a fresh Area2i on each call.
     */
    fun getLayoutContainer() = getLayoutContainer.invoke()
    /**
     * With no replay, a message emitted while nothing collects apiEvent is dropped. The unbounded
     * extra buffer means tryEmit never has to suspend or fail because a slow collector has not
     * caught up.
     */
    private val invokeFlow = MutableSharedFlow<InvokeMessage>(
        replay = 0,
        extraBufferCapacity = Int.MAX_VALUE
    )

    /**
     * The Boolean result of tryEmit is discarded. With the unbounded buffer it is true while
     * collectors exist.
     */
    fun invoke(message: InvokeMessage): Unit {
        invokeFlow.tryEmit(message)
    }

    /**
     * Parsing is lazy and runs separately in each collector. Only the addHitPaths branch catches
     * exceptions, so JSON or Gson errors from the other branches surface in the collector.
     */
    val apiEvent: Flow<ApiEvent> = invokeFlow.map {
        parseInvokeMessage(it)
    }

    /**
     * The error and warning variants keep the InvokeMessage, so a consumer can report exactly what
     * arrived.
     */
    sealed class ApiEvent {
        data class AddWidgetToUser(
            val widgetId: String,
            val version: String,
            val width: Float,
            val height: Float,
            val data: String
        ) : ApiEvent()

        object Ready : ApiEvent()
        data class AddAnnotations(val annotations: List<LPP2Dot0Annotation>, val pageId: String) :
            ApiEvent()
        data class UpdateAnnotations(val annotations: List<LPP2Dot0Annotation>, val pageId: String) :
            ApiEvent()
        data class RemoveAnnotations(val widgetIds: List<String>, val pageId: String) : ApiEvent()
        data class AddHitPaths(
            val widgetId: String,
            val hitPaths: List<KeyedHitPath>
        ) :
            ApiEvent()

        data class RemoveHitPaths(val widgetId: String, val hitPathIds: List<String>) : ApiEvent()

        /**
         * expectedSize is the minimum count the branch needs. actualSize is how many array
         * elements were received.
         */
        data class InsufficientArgumentsError(
            val message: InvokeMessage,
            val expectedSize: Int,
            val actualSize: Int
        ) : ApiEvent()

        data class JunkMessageWarning(val message: InvokeMessage) : ApiEvent()
        data class UnknownMethodNameError(val message: InvokeMessage) : ApiEvent()
    }

    data class InvokeMessage(val methodName: String, val argsList: String)

    /**
     * Extra arguments beyond expectedSize are allowed and ignored. For example, addWidgetToUser
     * with 3 arguments returns InsufficientArgumentsError(expected 4, actual 3) and never runs the
     * lambda. In that case the arguments are re-joined with ", " into a bracketed JSON-like
     * string.
     */
    private fun whenSufficientArguments(
        methodName: String,
        args: List<JsonElement>,
        expectedSize: Int,
        onSufficientArguments: () -> ApiEvent
    ): ApiEvent {
        val actualSize = args.size
        return if (actualSize >= expectedSize) {
            onSufficientArguments()
        } else {
            val argsString = args.joinToString(prefix = "[", postfix = "]")
            ApiEvent.InsufficientArgumentsError(
                InvokeMessage(
                    methodName,
                    argsString
                ), expectedSize, actualSize
            )
        }
    }

    private fun parseInvokeMessage(message: InvokeMessage): ApiEvent {
        val jsonParser = JsonParser()
        val methodName = message.methodName
        // argsList must be a JSON array. Each element stays a JsonElement so that each branch can
        // pick the decoding it needs.
        val args = jsonParser.parse(message.argsList).asJsonArray.toList()
        return when (message.methodName) {
            "addWidgetToUser" ->
                whenSufficientArguments(methodName, args, 4) {
                    val widgetId = gson.fromJson(args[0], String::class.java)
                    val version = gson.fromJson(args[1], String::class.java)
                    // The third argument is an object whose width and height fields Gson maps onto
                    // WidgetSize.
                    val widgetSize = gson.fromJson(args[2], WidgetSize::class.java)
                    // The fourth argument must be a JSON object. It is passed on as its serialized
                    // text rather than decoded.
                    val data: String = args[3].asJsonObject.toString()
                    ApiEvent.AddWidgetToUser(
                        widgetId,
                        version,
                        widgetSize.width,
                        widgetSize.height,
                        data
                    )
                }
            "addHitPaths" -> whenSufficientArguments(methodName, args, 2) {
                val widgetId = gson.fromJson(args[0], String::class.java)
                val argsJson = args[1].asJsonArray

                // Reading the widget id and the array above happens outside this try block. Inside
                // it, any exception from Gson or the SVG reader, such as missing tokens, bad
                // numbers or an unknown command, becomes a JunkMessageWarning holding the whole
                // original message.
                try {
                    val hitPaths = argsJson.map { elem ->
                        parse(gson.fromJson(elem, KeyedPath::class.java))
                    }
                    ApiEvent.AddHitPaths(widgetId, hitPaths)
                } catch (e: Exception) {
                    ApiEvent.JunkMessageWarning(message)
                }
            }

            "onReady" -> ApiEvent.Ready

            "addAnnotations" -> whenSufficientArguments(methodName, args, 2) {
                val annoData: List<LPP2Dot0Annotation> =
                    args[0].asJsonArray.map {
                        gson.fromJson(it, LPP2Dot0Annotation::class.java)
                    }
                val pageId = gson.fromJson(args[1], String::class.java)
                ApiEvent.AddAnnotations(annoData, pageId)
            }

            "updateAnnotations" -> whenSufficientArguments(methodName, args, 2) {
                val annoData: List<LPP2Dot0Annotation> =
                    args[0].asJsonArray.map {
                        gson.fromJson(it, LPP2Dot0Annotation::class.java)
                    }
                val pageId = gson.fromJson(args[1], String::class.java)
                ApiEvent.UpdateAnnotations(annoData, pageId)
            }
            "removeAnnotations" -> whenSufficientArguments(
                methodName, args,
                2
            ) {
                // Only removeAnnotations logs its raw message at verbose level.
                Timber.v("$message")
                val widgetIds: List<String> = args[0].asJsonArray.map {
                    gson.fromJson(it, String::class.java)
                }
                val pageId = gson.fromJson(args[1], String::class.java)
                ApiEvent.RemoveAnnotations(widgetIds, pageId)
            }

            "removeHitPaths" -> whenSufficientArguments(
                methodName, args,
                2
            ) {
                val widgetId: String = gson.fromJson(args[0], String::class.java)
                // The second argument lists hit path keys, which become hitPathIds in the event.
                val widgetIds: List<String> = args[1].asJsonArray.map {
                    gson.fromJson(it, String::class.java)
                }
                ApiEvent.RemoveHitPaths(widgetId, widgetIds)
            }

            "sendMessage" -> {
                // sendMessage is recognised by name but yields the same error event as an unknown
                // name.
                ApiEvent.UnknownMethodNameError(message)
            }

            else -> {
                ApiEvent.UnknownMethodNameError(message)
            }
        }
    }

    // Parses a simple SVG path made of m/M, l/L and Z commands; lowercase commands are relative to the last point.
    private fun parseHitPathCommandList(hitPathSvg: String): List<HitPathCommand> {
        // Converts a regex token that holds only a number, such as a y coordinate.
        fun parseFloat(it: MatchResult): Float {
            return it.value.toFloat()
        }

        val commands = mutableListOf<HitPathCommand>()
        // Tokens are runs of letters, digits, '.', '+' and '-', so spaces and commas only separate
        // values. A command letter may be joined to its x value, as in "M10", or stand alone, as
        // in "M 10,20".
        val remaining = "[a-zA-Z0-9.+-]+".toRegex().findAll(hitPathSvg).iterator()
        // Starts at the origin, so a leading relative m is measured from (0,0). Close does not
        // reset this point.
        var lastPoint = Vector2f(0f, 0f)
        fun readNextPoint(
            currentSegment: String,
            computeAbsolute: (Vector2f) -> Vector2f
        ): Vector2f {
            // A one-character token is a bare command letter, so x is the next token. Otherwise x
            // is the rest of the token after the letter.
            val xString =
                if (currentSegment.length == 1)
                    remaining.next().value
                else
                    currentSegment.substring(1)
            val x = xString.toFloat()
            val y = parseFloat(remaining.next())
            val point = Vector2f(x, y)
            // Both absolute and relative points update lastPoint, so relative offsets build up.
            // For "M10 20 l5 -5", the points are (10,20) and then (15,15).
            lastPoint = computeAbsolute(point)
            return lastPoint
        }
        fun readNextAbsolutePoint(currentPath: String): Vector2f =
            readNextPoint(currentPath) { it }

        fun readNextRelativePoint(currentPath: String): Vector2f =
            readNextPoint(currentPath) { lastPoint + it }

        // Each pass consumes one command token, plus one or two number tokens for move and line
        // commands.
        while (remaining.hasNext()) {
            val currentPathString = remaining.next().value
            val cmd =
                when (currentPathString[0]) {
                    'm' -> HitPathCommand.MoveTo(
                        readNextRelativePoint(currentPathString)
                    )
                    'M' -> HitPathCommand.MoveTo(
                        readNextAbsolutePoint(currentPathString)
                    )
                    'l' -> HitPathCommand.LineTo(
                        readNextRelativePoint(currentPathString)
                    )
                    'L' -> HitPathCommand.LineTo(
                        readNextAbsolutePoint(currentPathString)
                    )
                    'Z' -> HitPathCommand.Close
                    else -> {
                        throw IllegalArgumentException("Illegal SVG: $hitPathSvg")
                    }
                }
            commands.add(cmd)
        }
        return commands
    }

    /**
     * Gson fills this from the width and height fields of the addWidgetToUser size argument.
     */
    data class WidgetSize(
        val width: Float,
        val height: Float
    )

    /**
     * Gson reads one hit path entry from its key and path fields. The path text is SVG path
     * syntax.
     */
    data class KeyedPath(
        val key: String,
        val path: String
    )

    /**
     * Turns the path text into commands, logs them under the key, and keeps the key with the
     * result.
     */
    private fun parse(keyedPath: KeyedPath): KeyedHitPath {
        val commands = parseHitPathCommandList(keyedPath.path)
        Timber.i("Parsed hitpath '${keyedPath.key}':  $commands")
        return KeyedHitPath(keyedPath.key, commands)
    }
}
