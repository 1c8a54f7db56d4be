/*
 * Wraps another layout and marks each node that already has a seed position as pinned before the
 * base layout runs, so the base layout places only the remaining nodes.
 */
package io.github.telsaza.spatial.layout

import androidx.compose.ui.geometry.Offset
import io.github.telsaza.spatial.SpatialId

/**
 * Lays out only newly-added nodes, leaving every already-positioned node where it
 * is.
 *
 * Pass it the previous run's resolved positions ([layout]'s `seedPositions`); any
 * node that already has a seed position is treated as pinned and the [base] strategy
 * only places the genuinely new nodes. With no seeds it behaves like the wrapped
 * layout, laying everything out.
 */
class IncrementalLayout(
    /** The strategy used to place the new nodes. */
    private val base: SpatialLayout,
) : SpatialLayout {

    override fun layout(
        nodes: List<LayoutNode>,
        edges: List<LayoutEdge>,
        seedPositions: Map<SpatialId, Offset>,
    ): Map<SpatialId, Offset> {
        // With no seeds, the base layout gets the nodes unchanged.
        if (seedPositions.isEmpty()) return base.layout(nodes, edges, seedPositions)
        // Only unpinned nodes with a seed are copied; the caller's list and nodes stay as they
        // were.
        val anchored = nodes.map { node ->
            if (!node.pinned && node.id in seedPositions) node.copy(pinned = true) else node
        }
        return base.layout(anchored, edges, seedPositions)
    }
}
