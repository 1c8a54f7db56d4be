/*
 * Lays out nodes as one packed cluster per group, with cluster centres on a square grid, and
 * reports padded per-group extents. arrange calls place for positions, then measures each group's
 * region from those final positions, so pinned nodes count towards their group's extent. place
 * groups the nodes, sizes the grid and pitch, ring-packs each group's unanchored members around
 * its cell centre, and finally applies the seed pins.
 */
package io.github.telsaza.spatial.layout

import androidx.compose.ui.geometry.Offset
import io.github.telsaza.spatial.SpatialId
import kotlin.math.ceil
import kotlin.math.sqrt

/**
 * **Containment / evidence clustering** — nodes are grouped by their `group`, and every group becomes a tight
 * cluster, packed in a grid so the groups form **disjoint regions**.
 *
 * Each group's members are ring-packed around the group's centre; the cluster centres sit on a square-ish grid
 * ordered by group key. Nodes anchored by [seedPositions][arrange] are left out of the packing and keep their
 * pinned positions. Deterministic.
 *
 * @param memberRingGap base world-unit gap between concentric rings around a cluster centre.
 * @param clusterGap world-unit pitch between adjacent cluster centres in the grid. `null` = derive it
 *   from the largest cluster's diameter (+[CLUSTER_CLEARANCE]); set explicitly for exact control.
 * @param regionPadding spatial gap reserved around each group's nodes when computing its [regionExtents].
 */
public class ContainmentLayout(
    private val memberRingGap: Float = 140f,
    private val clusterGap: Float? = null,
    override val regionPadding: Float = 48f,
) : SpatialRegionLayout {

    override fun arrange(
        nodes: List<LayoutNode>,
        edges: List<LayoutEdge>,
        seedPositions: Map<SpatialId, Offset>,
    ): RegionArrangement {
        val positions = place(nodes, seedPositions)
        return RegionArrangement(positions, regionExtents(nodes, positions, regionPadding))
    }

    private fun place(nodes: List<LayoutNode>, seedPositions: Map<SpatialId, Offset>): Map<SpatialId, Offset> {
        if (nodes.isEmpty()) return emptyMap()

        val anchored = anchoredIds(nodes, seedPositions)
        // Nodes with a null group share one group with any nodes whose group is the empty string.
        val byGroup = nodes.groupBy { it.group.orEmpty() }
        // The grid is as wide as the ceiling of the square root of the group count; for example, 5
        // groups give 3 columns and 2 rows.
        val columns = ceil(sqrt(byGroup.size.toFloat())).toInt().coerceAtLeast(1)
        // Disjoint region pitch: a null override auto-fits to the largest cluster's diameter plus clearance.
        val pitch = clusterGap ?: (byGroup.values.maxOf { clusterRadius(it.filterNot { n -> n.id in anchored }, memberRingGap) * 2f }) + CLUSTER_CLEARANCE
        val positions = HashMap<SpatialId, Offset>(nodes.size)

        // Visiting keys in sorted order makes each group's grid cell independent of the input
        // order.
        byGroup.keys.sorted().forEachIndexed { index, group ->
            // Anchored nodes are placed by respectPins below, not packed into the cluster.
            val members = byGroup.getValue(group).filterNot { it.id in anchored }
            // The index still advances, so a fully anchored group leaves its cell empty and later
            // groups keep their cells.
            if (members.isEmpty()) return@forEachIndexed
            // With 3 columns, index 4 lands at (pitch, pitch).
            val center = Offset((index % columns) * pitch, (index / columns) * pitch)
            positions += ringPack(members, center, memberRingGap)
        }

        // Pins are applied last, so seed positions take precedence over any packed position.
        return respectPins(nodes, seedPositions, positions)
    }

    private companion object {
        /** Derived pitch = largest cluster diameter + this clearance (auto mode only). */
        const val CLUSTER_CLEARANCE: Float = 160f
    }
}
