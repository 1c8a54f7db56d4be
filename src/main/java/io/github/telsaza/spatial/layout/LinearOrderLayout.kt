/*
 * Places a region's nodes left to right, one horizontal lane per group, and then measures region
 * extents from the resulting positions. arrange calls place, which builds the lane Y table, sets
 * aside anchored nodes, and walks the rest in order while advancing one X cursor. The map then
 * goes through respectPins before extents are measured.
 */
package io.github.telsaza.spatial.layout

import androidx.compose.ui.geometry.Offset
import io.github.telsaza.spatial.SpatialId

/**
 * A [SpatialRegionLayout] that arranges nodes in horizontal lanes ordered by their
 * [LayoutNode.order] value, with a fixed horizontal gap between them.
 *
 * Key characteristics:
 * - Primary axis: horizontal. Nodes advance along X in [LayoutNode.order] sequence, ties broken by id.
 * - Each distinct [LayoutNode.group] gets its own lane; lanes are sorted by group name and
 *   spaced [laneGap] apart along Y.
 * - Edges do not influence the placement.
 * - Nodes without an explicit [LayoutNode.order] appear after ordered nodes.
 * - Anchored nodes keep their seeded positions; the remaining nodes are placed starting at X = 0.
 *
 * Region extents are computed with [regionPadding].
 *
 * @property gap horizontal spacing between adjacent nodes in pixels (default 80 px).
 * @property laneGap vertical spacing between lanes in pixels (default 220 px).
 * @property regionPadding inset added on each side of the region bounding box.
 */
class LinearOrderLayout(
    private val gap: Float = 80f,
    private val laneGap: Float = 220f,
    override val regionPadding: Float = 24f,
) : SpatialRegionLayout {

    override fun arrange(
        nodes: List<LayoutNode>,
        edges: List<LayoutEdge>,
        seedPositions: Map<SpatialId, Offset>,
    ): RegionArrangement {
        // Positions come first because the extents are computed from them; edges are never read.
        val positions = place(nodes, seedPositions)
        return RegionArrangement(positions, regionExtents(nodes, positions, regionPadding))
    }

    private fun place(
        nodes: List<LayoutNode>,
        seedPositions: Map<SpatialId, Offset>,
    ): Map<SpatialId, Offset> {
        // With no nodes, this returns at once and skips anchoredIds and respectPins.
        if (nodes.isEmpty()) return emptyMap()

        val lanes = nodes
            .map { it.group }
            .distinct()
            .sortedBy { it.orEmpty() }
        // Each lane's Y is its sorted index times laneGap: with the default 220, the third lane
        // sits at Y = 440.
        val laneY = lanes.mapIndexed { index, lane -> lane to index * laneGap }.toMap()
        val anchored = anchoredIds(nodes, seedPositions)

        // Nodes without an explicit order appear last (Float.MAX), ties broken by id.
        val ordered = nodes
            .filter { it.id !in anchored }
            .sortedWith(compareBy({ it.order ?: Float.MAX_VALUE }, { it.id.value }))
        val positions = HashMap<SpatialId, Offset>(nodes.size)
        // The single X cursor is shared by all lanes, so later nodes never restart at 0 in a new
        // lane.
        var x = 0f
        for (node in ordered) {
            // The node is centred on the cursor. With widths 100 and 60 and gap 80, the centres
            // are 50 and then 210.
            positions[node.id] = Offset(x + node.size.width / 2f, laneY.getValue(node.group))
            x += node.size.width + gap
        }

        return respectPins(nodes, seedPositions, positions)
    }
}
