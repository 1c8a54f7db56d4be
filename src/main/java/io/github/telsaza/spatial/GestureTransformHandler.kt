/*
 * Feeds pan and pinch-zoom deltas from detectTransformGestures into the viewport, passing the
 * gesture centroid along. The rotation argument is discarded.
 */
package io.github.telsaza.spatial

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Applies transform gestures (pan and pinch zoom) to the viewport; rotation is ignored.
 */
internal class GestureTransformHandler(private val viewport: SpatialViewportState) : PointerInputEventHandler {
    override suspend operator fun PointerInputScope.invoke() {
        detectTransformGestures { centroid, pan, zoom, _ ->
            viewport.applyGesture(pan = pan, zoom = zoom, centroidScreen = centroid)
        }
    }
}
