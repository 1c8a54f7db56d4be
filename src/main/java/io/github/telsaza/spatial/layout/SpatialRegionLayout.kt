/*
 * Extends the plain layout contract for group-aware layouts, so that they return a full
 * arrangement.
 */
package io.github.telsaza.spatial.layout

import androidx.compose.ui.geometry.Offset
import io.github.telsaza.spatial.SpatialId

/**
 * A [SpatialLayout] that understands [LayoutNode.group] and arranges node
 * groups as regions.
 */
interface SpatialRegionLayout : SpatialLayout {

    /** Padding kept around each region's members. */
    val regionPadding: Float

    /** Lays out nodes and returns the resulting [RegionArrangement]. */
    fun arrange(
        nodes: List<LayoutNode>,
        edges: List<LayoutEdge>,
        seedPositions: Map<SpatialId, Offset> = emptyMap(),
    ): RegionArrangement

    /**
     * Implementers only write arrange, and plain layout callers get just its positions. The
     * default for seedPositions comes from SpatialLayout, since an override cannot redeclare it.
     */
    override fun layout(
        nodes: List<LayoutNode>,
        edges: List<LayoutEdge>,
        seedPositions: Map<SpatialId, Offset>,
    ): Map<SpatialId, Offset> = arrange(nodes, edges, seedPositions).positions
}
