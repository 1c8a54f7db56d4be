package io.github.telsaza.spatial

import androidx.compose.runtime.Immutable

/** A connection between two nodes. */
@Immutable
data class SpatialEdge(
    val id: SpatialId,
    val from: SpatialId,
    val to: SpatialId,
    val shape: SpatialEdgeShape = SpatialEdgeShape.Curved,
    val stroke: SpatialStroke = SpatialStroke(),
    /** Draw an arrowhead at the [to] endpoint — a directed edge. */
    val arrowToTarget: Boolean = false,
    /** Draw an arrowhead at the [from] endpoint — a bidirectional edge. */
    val arrowToSource: Boolean = false,
    val weight: Float = 1f,
)
