package io.github.telsaza.spatial.layout

import androidx.compose.runtime.Immutable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import io.github.telsaza.spatial.SpatialId

/**
 * The result of detecting and arranging named regions on the canvas.
 *
 * @property positions final node → world offset map.
 * @property regions     each region's world frame.
 */
@Immutable
public data class RegionArrangement(
    val positions: Map<SpatialId, Offset>,
    val regions: Map<String, Rect>,
)
