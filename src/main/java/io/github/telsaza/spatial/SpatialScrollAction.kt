package io.github.telsaza.spatial

import androidx.compose.ui.geometry.Offset

/**
 * What a [SpatialScrollPolicy] decided to do with a scroll/wheel event.
 */
public sealed interface SpatialScrollAction {
    /** Zoom by [factor]. */
    public data class Zoom(val factor: Float) : SpatialScrollAction

    /** Pan the canvas by [delta]. */
    public data class Pan(val delta: Offset) : SpatialScrollAction

    /** The event was not consumed. */
    public data object None : SpatialScrollAction
}
