package io.github.telsaza.spatial

import androidx.compose.runtime.Immutable

/**
 * What is selected and which edges exist, handed to a [SpatialEmphasisPolicy].
 */
@Immutable
public data class SpatialEmphasisScope(
    val selectedItems: Set<SpatialId>,
    val selectedEdges: Set<SpatialId>,
    val edges: List<SpatialEdge>,
)
