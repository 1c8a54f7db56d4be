/*
 * Turns a port into a mouse-only drag source for connections and finds the item the drag is
 * released over. The layout callback stores the port's coordinates, and the gesture loop reads
 * them on release to turn the local pointer position into screen and then space coordinates.
 * topmostItemAt then picks the drop target, which goes to the connect state's onDrop.
 */
package io.github.telsaza.spatial

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned

/**
 * Makes a port the source of a connection drag. Only mouse pointers are handled. Once the pointer
 * moves past the touch slop, [onDragStart] is called and the drag's changes are consumed. On
 * release the pointer position is mapped to space coordinates and the topmost item under it is
 * passed to the `onDrop` of [connect]. If a started drag ends without a drop, `onCancel` of
 * [connect] is called. An up before the slop does nothing.
 */
internal fun Modifier.spatialConnectDrag(
    id: SpatialId,
    state: SpatialCanvasState,
    connect: () -> SpatialConnectState?,
    onDragStart: () -> Unit,
): Modifier = composed {
    // Written on every layout pass and read only at release, so the drop uses the port's latest
    // placement; it stays null until the first layout.
    var portCoordinates by remember { mutableStateOf<LayoutCoordinates?>(null) }
    // Rebuilt when state, connect or onDragStart change, and pointerInput is keyed on it, so a new
    // handler restarts the gesture coroutine.
    val handler = remember(state, connect, onDragStart) {
        PointerInputEventHandler {
            awaitEachGesture {
                // The down is taken even if something else already consumed it.
                val down = awaitFirstDown(requireUnconsumed = false)
                if (down.type != PointerType.Mouse) return@awaitEachGesture
                val slop = viewConfiguration.touchSlop
                var dragging = false
                var dropped = false
                try {
                    while (true) {
                        val event = awaitPointerEvent()
                        // If the tracked pointer is missing from an event, the loop ends; the
                        // finally block then cancels a started drag.
                        val change = event.changes.firstOrNull { it.id == down.id } ?: break
                        if (!change.pressed) {
                            if (dragging) {
                                change.consume()
                                val coordinates = portCoordinates
                                val screen = if (coordinates != null) {
                                    state.viewport.localToScreen(coordinates, change.position)
                                } else {
                                    change.position
                                }
                                val space = state.viewport.screenToSpace(screen)
                                connect()?.onDrop?.invoke(topmostItemAt(state, space))
                                dropped = true
                            }
                            break
                        }
                        // With a slop of 8, a move of (6, 6) has a distance of about 8.49 and
                        // starts the drag, while (5, 5) at about 7.07 does not.
                        if (!dragging && (change.position - down.position).getDistance() > slop) {
                            dragging = true
                            onDragStart()
                        }
                        if (dragging) change.consume()
                    }
                } finally {
                    // This also runs when the gesture coroutine is cancelled, so an interrupted
                    // drag still reports onCancel.
                    if (dragging && !dropped) connect()?.onCancel?.invoke()
                }
            }
        }
    }
    this
        .onGloballyPositioned { portCoordinates = it }
        .pointerInput(id, state, handler)
}

/** Item hit-box under [spacePosition]; the last matching entry of the positions counts as topmost. */
internal fun topmostItemAt(state: SpatialCanvasState, spacePosition: Offset): SpatialId? {
    var hit: SpatialId? = null
    // Each match overwrites hit, so the last containing key wins; keys without bounds are skipped,
    // and no match returns null.
    for (key in state.positions.keys) {
        val bounds = state.itemBounds(key) ?: continue
        if (bounds.contains(spacePosition)) hit = key
    }
    return hit
}
