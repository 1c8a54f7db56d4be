/*
 * Creates viewport state once per composition slot and restores it after recreation through the
 * class's saver.
 */
package io.github.telsaza.spatial

import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveable

/** Creates surface-owned viewport state that survives configuration recreation when saveable. */
@Composable
public fun rememberSpatialViewportState(
    initialScale: Float = 1f,
    minScale: Float = 0.2f,
    maxScale: Float = 3f,
    camera: SpatialCameraSpec? = SpatialCameraSpec()
): SpatialViewportState {
    // The saver gets the same scale limits and camera, so a restored state keeps them.
    // initialScale only matters on first creation.
    return rememberSaveable(
        saver = SpatialViewportState.saver(minScale, maxScale, camera)
    ) { SpatialViewportState(initialScale, minScale = minScale, maxScale = maxScale, camera = camera) }
}
