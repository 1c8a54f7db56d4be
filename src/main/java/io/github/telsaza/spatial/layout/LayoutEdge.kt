package io.github.telsaza.spatial.layout

import io.github.telsaza.spatial.SpatialId

/**
 * A directed connection between two nodes.
 *
 * @property from Source node id.
 * @property to Target node id.
 * @property weight Relative importance of the edge.
 */
data class LayoutEdge(
    val from: SpatialId,
    val to: SpatialId,
    val weight: Float = 1f,
)
