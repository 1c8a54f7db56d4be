package io.github.telsaza.spatial

import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.Dp

/**
 * Context passed to an edge-label slot so the consumer can style its chip.
 *
 * Bounds tracking is handled by [Modifier.spatialLabelBounds], which the
 * packaged default chip applies.
 */
@Immutable
data class SpatialEdgeLabelScope(
    val edge: SpatialEdge,
    val maxWidth: Dp,
)
