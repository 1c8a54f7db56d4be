/*
 * Defines the single entry point that every layout strategy implements.
 */
package io.github.telsaza.spatial.layout

import androidx.compose.ui.geometry.Offset
import io.github.telsaza.spatial.SpatialId

/** Strategy that maps model nodes + relationships to world positions. */
interface SpatialLayout {
    /**
     * Returns a position for each laid-out node, keyed by node id.
     */
    fun layout(
        nodes: List<LayoutNode>,
        edges: List<LayoutEdge>,
        seedPositions: Map<SpatialId, Offset> = emptyMap(),
    ): Map<SpatialId, Offset>
}
