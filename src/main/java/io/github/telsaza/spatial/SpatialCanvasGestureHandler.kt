/*
 * Turns mouse presses on empty canvas space into one of two gestures. A middle-button drag pans
 * the viewport, and a primary drag draws a marquee selection. Each press is converted to space
 * coordinates once and hit-tested against every item, and a press on an item is left for that
 * item. The marquee path updates marqueeRect on each move and reports the hits through
 * onMarqueeSelect when the button is released. The pan paths hold pointerPanActive true only while
 * the button stays down, and each clears it in a finally block.
 */
package io.github.telsaza.spatial

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isTertiaryPressed

/**
 * Pan/marquee pointer-input handler for [SpatialCanvas].
 *
 * Every read and write of canvas state (the space key, the marquee rectangle, the commit
 * callback, the pointer-pan flag) goes through the passed [State] and [MutableState] objects.
 */
internal class SpatialCanvasGestureHandler(
    private val viewport: SpatialViewportState,
    private val state: SpatialCanvasState,
    private val currentInteractions: State<SpatialCanvasInteractions>,
    private val pointerPanActive: MutableState<Boolean>,
    private val spaceHeld: MutableState<Boolean>,
    private val marqueeRect: MutableState<Rect?>,
) : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    // Each gesture is handled on its own; returning early ends only the current gesture.
    awaitEachGesture {
      // Initial pass: see the press before the items below can consume it.
      var event = awaitPointerEvent(PointerEventPass.Initial)
      // Wait for an event that carries a press.
      while (!event.changes.any { it.changedToDown() }) {
        event = awaitPointerEvent(PointerEventPass.Initial)
      }
      // The first changed-to-down change becomes the tracked pointer, and later events follow it
      // only by its id, so other pointers are ignored.
      val down = event.changes.first { it.changedToDown() }

      // Only mouse presses are handled here.
      if (down.type != PointerType.Mouse) return@awaitEachGesture

      // A press on any item belongs to that item, not the canvas: return without consuming.
      val downSpace = viewport.screenToSpace(down.position)
      // Items with null bounds never count as hit, and an empty positions map lets every press
      // through to the canvas.
      if (
          state.positions.keys.any { id -> state.itemBounds(id)?.contains(downSpace) == true }
      ) {
        return@awaitEachGesture
      }

      // Middle-drag always pans.
      val middleButton = event.buttons.isTertiaryPressed
      // A press with neither button held, such as a secondary-only press, is ignored; if primary
      // and middle are both held, the middle button wins and the gesture pans.
      if (!event.buttons.isPrimaryPressed && !middleButton) return@awaitEachGesture
      if (!middleButton) {
        // While Space is held, a primary drag counts as a pointer pan: keep the flag set
        // until the pointer is released.
        if (spaceHeld.value) {
          pointerPanActive.value = true
          // The finally block clears the flag even when the gesture coroutine is cancelled
          // mid-drag. This branch itself only waits for release and does not call panBy.
          try {
            while (true) {
              val next = awaitPointerEvent(PointerEventPass.Initial)
              val change = next.changes.firstOrNull { it.id == down.id }
              // A pointer missing from the event is treated the same as a release.
              if (change == null || !change.pressed) {
                return@awaitEachGesture
              }
            }
          } finally {
            pointerPanActive.value = false
          }
        }
        // Primary-drag draws a marquee once the pointer has moved past the touch slop.
        val touchSlop = viewConfiguration.touchSlop
        var dragging = false
        while (true) {
          val next = awaitPointerEvent(PointerEventPass.Initial)
          val change = next.changes.firstOrNull { it.id == down.id } ?: break
          if (change.pressed) {
            // With a touch slop of 8 px, a 5 px wobble followed by release counts as a click: no
            // marquee is drawn and no selection is reported.
            if (!dragging && (change.position - down.position).getDistance() > touchSlop) {
              dragging = true
            }
            if (dragging) {
              change.consume()
              // The corner at the press stays fixed in space coordinates, while the opposite
              // corner follows the pointer.
              marqueeRect.value = rectFromCorners(downSpace, viewport.screenToSpace(change.position))
            }
            continue
          }
          // Released: commit the marquee selection if a drag took place.
          if (dragging) {
            change.consume()
            val endSpace = viewport.screenToSpace(change.position)
            val finalRect = rectFromCorners(downSpace, endSpace)
            // The overlay is cleared before the callback runs.
            marqueeRect.value = null
            currentInteractions.value.onMarqueeSelect?.invoke(marqueeHits(state, finalRect), finalRect)
          }
          break
        }
        // Also reached through break when the tracked pointer disappears, so a half-drawn marquee
        // is never left showing.
        marqueeRect.value = null
        return@awaitEachGesture
      }
      pointerPanActive.value = true
      try {
        // Each step pans by the screen delta since the last event. For example, moving from
        // (100,100) to (110,95) passes an offset of (10,-5).
        var previous = down.position
        while (true) {
          val next = awaitPointerEvent(PointerEventPass.Initial)
          val change = next.changes.firstOrNull { it.id == down.id } ?: break
          if (!change.pressed) break
          // Pan by the screen-space movement since the previous event.
          viewport.panBy(change.position - previous)
          previous = change.position
        }
      } finally {
        pointerPanActive.value = false
      }
      return@awaitEachGesture
    }
  }
}
