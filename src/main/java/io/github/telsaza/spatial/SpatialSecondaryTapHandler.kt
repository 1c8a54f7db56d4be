/*
 * Forwards secondary-button presses to the canvas callback. It reads the interactions through
 * State so a changed callback is used without restarting.
 */
package io.github.telsaza.spatial

import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Context-menu trigger: a secondary press hands its screen offset to onSecondaryTap.
internal class SpatialSecondaryTapHandler(
  private val currentInteractions: State<SpatialCanvasInteractions>,
) : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    // The offset stays in screen coordinates, unlike primary taps, which are converted to space.
    detectSecondaryTapDown { offset -> currentInteractions.value.onSecondaryTap?.invoke(offset) }
  }
}
