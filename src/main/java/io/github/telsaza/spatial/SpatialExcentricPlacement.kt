package io.github.telsaza.spatial

import androidx.compose.runtime.Immutable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

/**
 * The resolved label geometry for a single marker.
 *
 * @property id The [SpatialId] of the marker these placements belong to.
 * @property anchor The marker's own position; the leader line's anchor end.
 * @property labelTopLeft The top-left corner of the label box, in the marker's
 *   coordinate space.
 * @property size The measured size of the label box.
 */
@Immutable
public data class SpatialExcentricPlacement(
    val id: SpatialId,
    val anchor: Offset,
    val labelTopLeft: Offset,
    val size: Size,
)
