/*
 * Places nodes on concentric circles around the node with the most distinct neighbours. It builds
 * an undirected neighbour map from the edges, gives each node a ring index by breadth-first search
 * from that hub, then walks the rings in ascending order, pushing each radius out from the
 * previous ring's outer edge. Anchored nodes take no slot, and respectPins combines the seed
 * positions with the computed result at the end.
 */
package io.github.telsaza.spatial.layout

import androidx.compose.ui.geometry.Offset
import io.github.telsaza.spatial.SpatialId
import kotlin.collections.ArrayDeque
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Rings around the most-connected entity.
 *
 * Ring index is the breadth-first hop count from the hub (the node with the most neighbours), with
 * disconnected nodes on one extra outer ring. Each ring's radius is at least the outer edge of the
 * previous ring plus the ring's widest half-extent plus [ringGap], and at least large enough for its
 * members, each taking the widest member's diameter plus a fixed gap, to fit around the circle.
 * Members are spread evenly around the circle, and each node's angle is perturbed deterministically
 * from its id so the rings are not perfectly regular.
 *
 * Use this for hub-and-spoke structure: a central model with satellite views or consumers.
 */
public class RadialLayout(
    private val ringGap: Float = 200f,
) : SpatialLayout {

    override fun layout(
        nodes: List<LayoutNode>,
        edges: List<LayoutEdge>,
        seedPositions: Map<SpatialId, Offset>,
    ): Map<SpatialId, Offset> {
        if (nodes.isEmpty()) return emptyMap()

        val ids = nodes.map { it.id }.toSet()
        val neighbors = HashMap<SpatialId, MutableSet<SpatialId>>()
        for (edge in edges) {
            // Self-loops and edges touching ids outside the node list are dropped, and the sets
            // collapse parallel or reversed duplicate edges into one neighbour link.
            if (edge.from in ids && edge.to in ids && edge.from != edge.to) {
                neighbors.getOrPut(edge.from) { mutableSetOf() }.add(edge.to)
                neighbors.getOrPut(edge.to) { mutableSetOf() }.add(edge.from)
            }
        }

        // The list is non-empty here, so maxByOrNull returns a node; on a tie it keeps the first
        // node in list order.
        val hub = nodes.maxByOrNull { neighbors[it.id]?.size ?: 0 }!!.id

        // Breadth-first ring depth from the hub.
        val ring = HashMap<SpatialId, Int>()
        ring[hub] = 0
        val queue = ArrayDeque(listOf(hub))
        while (queue.isNotEmpty()) {
            val current = queue.removeFirst()
            for (next in neighbors[current].orEmpty()) {
                if (next !in ring) {
                    ring[next] = ring.getValue(current) + 1
                    queue.add(next)
                }
            }
        }
        // Example: if the search reaches depth 2, unreachable nodes go on ring 3; if the hub has
        // no neighbours, the maximum is 0 and every other node lands on ring 1.
        val disconnectedRing = (ring.values.maxOrNull() ?: 0) + 1
        for (node in nodes) ring.getOrPut(node.id) { disconnectedRing }

        val anchored = anchoredIds(nodes, seedPositions)
        // Half extent of each node, measured once for the ring spacing.
        val extentById: Map<SpatialId, Float> =
            nodes.associate { it.id to halfExtent(it) }
        val radiusHub = extentById.getValue(hub)

        val result = HashMap<SpatialId, Offset>(nodes.size)
        val byRing = ring.entries.groupBy({ it.value }, { it.key })
        // Outer edge of the previous ring; the next ring must clear it.
        var radiusFloor = radiusHub
        for (ringIndex in byRing.keys.sorted()) {
            if (ringIndex == 0) {
                if (hub !in anchored) result[hub] = Offset.Zero
                continue
            }
            val members = byRing.getValue(ringIndex)
                .sortedBy { it.value }
                .filterNot { it in anchored }
            if (members.isEmpty()) continue

            val widest = members.maxOf { extentById.getValue(it) }
            val outerReach = radiusFloor + widest + ringGap
            // Radius large enough that the evenly spaced members do not overlap around the circle.
            val requiredRadius = members.size * (widest * 2f + RING_MEMBER_GAP) / TAU
            val radius = maxOf(outerReach, requiredRadius)

            members.forEachIndexed { index, id ->
                val baseAngle = 2.0 * PI * index / members.size
                // The hashUnit value of the id is scaled by 0.3 radians and added to the evenly
                // spaced slot angle.
                val jitter = hashUnit(id.value) * 0.3
                result[id] = Offset(
                    x = (radius * cos(baseAngle + jitter)).toFloat(),
                    y = (radius * sin(baseAngle + jitter)).toFloat(),
                )
            }
            // Adding the widest half-extent gives this ring's outer edge, which the next ring must
            // clear.
            radiusFloor = radius + widest
        }
        return respectPins(nodes, seedPositions, result)
    }

    private companion object {
        const val TAU = 6.2831855f
        const val RING_MEMBER_GAP = 24f
    }
}
