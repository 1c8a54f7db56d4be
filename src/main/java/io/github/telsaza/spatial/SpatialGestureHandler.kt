/*
 * Observes every gesture on the Main pass, after the items below have had their turn and before the
 * canvas's own pan and zoom detector consumes the moves, so it reads the touch without competing
 * for it. Each gesture resets the touch-contact estimate and stops camera motion. It then folds
 * every following event's contact size into the state and feeds the first pointer's unconsumed
 * moves to a velocity tracker. When all pointers are up, the velocity goes to the viewport's
 * gesture-end handling.
 */
package io.github.telsaza.spatial

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToDownIgnoreConsumed
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.input.pointer.util.addPointerInputChange
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Tracks touch contact and pointer velocity on the Main pass, which reaches the items first and the
 * canvas's earlier pointer handlers only after this one. When every pointer has lifted, the tracked
 * velocity is passed to [SpatialViewportState.onGestureEnd] in [cameraScope].
 */
internal class SpatialGestureHandler(
  private val state: SpatialCanvasState,
  private val viewport: SpatialViewportState,
  private val density: Density,
  private val cameraScope: CoroutineScope,
) : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    awaitEachGesture {
      // Any press starts tracking, a middle-button one too, and so does a down that a child already
      // consumed, so contact and camera cancel work over nodes too.
      while (awaitPointerEvent(PointerEventPass.Main).changes.none { it.changedToDownIgnoreConsumed() }) Unit
      // Contact size is per gesture, so values from the previous touch must not carry over.
      state.touchContact.reset()
      // A fresh first touch stops any ongoing camera motion so the new gesture starts from a settled camera.
      viewport.cancelMotion()
      val velocityTracker = VelocityTracker()

      var event = awaitPointerEvent(pass = PointerEventPass.Main)
      while (true) {
        // Runs for every event, including the release event that ends the loop, so the final
        // contact sample is counted.
        state.touchContact.accumulate(spatialTouchContactMajorDp(event, this@SpatialGestureHandler.density.density))
        // Only the first change feeds velocity; moves a child consumed (a node drag, say) are left
        // out so they don't fling the camera.
        event.changes.firstOrNull()?.let { change ->
          if (!change.isConsumed) {
            velocityTracker.addPointerInputChange(change)
          }
        }
        // Exit only once no pointer is pressed, so a multi-finger gesture ends when the last
        // finger lifts.
        if (event.changes.none { it.pressed }) {
          break
        }
        event = awaitPointerEvent(pass = PointerEventPass.Main)
      }

      val velocity = velocityTracker.calculateVelocity()
      // Launched in cameraScope, so the camera work runs outside this gesture loop and the next
      // gesture can be awaited at once.
      cameraScope.launch {
        viewport.onGestureEnd(Offset(velocity.x, velocity.y))
      }
    }
  }
}
