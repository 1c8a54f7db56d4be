/*
 * Turns mouse-wheel and trackpad scroll events into viewport zoom or pan. The first change of each
 * scroll event, together with the keyboard modifiers, is resolved by the current policy. The move
 * is applied at once, and settling the bounds is launched on the camera scope so this pointer loop
 * is never suspended. Handled events are consumed.
 */
package io.github.telsaza.spatial

import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Routes scroll events to a zoom or pan as resolved by [SpatialScrollPolicy],
 * then settles the viewport bounds.
 */
internal class ScrollGestureHandler(
    private val currentScrollPolicy: State<SpatialScrollPolicy>,
    private val viewport: SpatialViewportState,
    private val cameraScope: CoroutineScope,
) : PointerInputEventHandler {
    override suspend operator fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent()
                if (event.type != PointerEventType.Scroll) continue
                val change = event.changes.firstOrNull() ?: continue
                // The policy is read on every event, so replacing it takes effect without
                // restarting the loop.
                val action = currentScrollPolicy.value.resolve(
                    scrollDelta = change.scrollDelta,
                    modifiers = event.keyboardModifiers,
                )
                when (action) {
                    is SpatialScrollAction.Zoom -> {
                        viewport.zoomBy(action.factor, change.position)
                        cameraScope.launch { viewport.settleBounds() }
                    }
                    is SpatialScrollAction.Pan -> {
                        viewport.panBy(action.delta)
                        cameraScope.launch { viewport.settleBounds() }
                    }
                    // Events the policy maps to None skip the consume below and remain available
                    // to other handlers.
                    SpatialScrollAction.None -> continue
                }
                event.changes.forEach { it.consume() }
            }
        }
    }
}
