package io.github.telsaza.spatial

import androidx.compose.runtime.Immutable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

/**
 * Immutable snapshot a [SpatialFocusPolicy] selects an item from.
 *
 * [candidates] are the ids eligible for focus. [positions] and [sizes] carry the current
 * geometry of every registered item. [viewportCenter] is the visible viewport center converted
 * through the current transform, and [scale] is the transform scale at the moment the scope was
 * captured.
 */
@Immutable
public data class SpatialFocusScope(
    val candidates: List<SpatialId>,
    val positions: Map<SpatialId, Offset>,
    val sizes: Map<SpatialId, IntSize>,
    val viewportCenter: Offset,
    val scale: Float,
)
