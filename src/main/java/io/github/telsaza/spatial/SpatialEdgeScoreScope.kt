package io.github.telsaza.spatial

import androidx.compose.runtime.Immutable

/**
 * Whole-graph context precomputed once by [sparsify] and passed to every
 * [SpatialEdgeScore.score] call. Degrees/adjacency depend on the whole edge
 * list, so they are computed up front, not inside the per-edge callback.
 */
@Immutable
public data class SpatialEdgeScoreScope(
    public val degrees: Map<SpatialId, Int>,
    public val neighbours: Map<SpatialId, List<SpatialId>>,
)
