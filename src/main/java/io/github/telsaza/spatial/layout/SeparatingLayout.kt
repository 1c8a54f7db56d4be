/*
 * Wraps another layout: the base layout sets coarse positions, then an overlap-relaxing pass
 * adjusts them.
 */
package io.github.telsaza.spatial.layout

import androidx.compose.ui.geometry.Offset
import io.github.telsaza.spatial.SpatialId

/**
 * Decorator: runs [base] for coarse positions, then relaxes overlaps between
 * elements using [padding] as the clear distance, for up to [iterations] passes.
 */
class SeparatingLayout(
    private val base: SpatialLayout,
    private val padding: Float = 24f,
    private val iterations: Int = 96,
) : SpatialLayout {
    override fun layout(
        nodes: List<LayoutNode>,
        edges: List<LayoutEdge>,
        seedPositions: Map<SpatialId, Offset>,
    ): Map<SpatialId, Offset> {
        // The seeds go only to the base layout.
        val start = base.layout(nodes, edges, seedPositions)
        // The base output becomes the starting point for relaxation, with the configured clearance
        // and pass limit.
        return relaxOverlaps(nodes, start, padding, iterations)
    }
}
