/*
 * Keeps a shared canvas-space pointer position up to date while a Connect is active or a mouse
 * button is down. Each event is read in the Final pass, after other handlers have seen it. Its
 * first change is converted through the viewport and written to the shared state. The loop never
 * consumes events, so it does not interfere with other gestures.
 */
package io.github.telsaza.spatial

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.PointerType

/**
 * Tracks the pointer position in canvas space while a Connect is active or a mouse
 * button is pressed, and clears it once the pointer is released.
 */
internal class PointerPositionTracker(
    private val currentConnect: State<SpatialConnectState?>,
    private val viewport: SpatialViewportState,
    private val latestPointerSpace: MutableState<Offset?>,
) : PointerInputEventHandler {
    override suspend operator fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            while (true) {
                // Events with no changes are skipped, and in multi-touch only the first pointer is
                // tracked.
                val change = awaitPointerEvent(PointerEventPass.Final).changes.firstOrNull() ?: continue
                val shouldTrackPointerSpace =
                    currentConnect.value != null ||
                    (change.type == PointerType.Mouse && change.pressed)
                if (shouldTrackPointerSpace) {
                    val nextPointer = viewport.screenToSpace(change.position)
                    if (latestPointerSpace.value != nextPointer) {
                        latestPointerSpace.value = nextPointer
                    }
                } else if (!change.pressed && latestPointerSpace.value != null) {
                    // Clears only once the pointer is up, so a pressed touch outside a Connect
                    // keeps the last position.
                    latestPointerSpace.value = null
                }
            }
        }
    }
}
