/*
 * Places cluster members in concentric rings around a center, and reports the radius that block of
 * rings covers. ringPack and clusterRadius sort members the same way and share planRings, which
 * sets each ring's radius and how many members it holds, so the reported radius matches the actual
 * layout. anchoredIds and respectPins keep pinned nodes that have a seed position at that
 * position.
 */
package io.github.telsaza.spatial.layout

import androidx.compose.ui.geometry.Offset
import io.github.telsaza.spatial.SpatialId
import kotlin.math.max
import kotlin.math.min

private const val TAU = 6.2831855f
/**
 * Minimum space left between neighbouring members on one ring, in the same units as node extents.
 */
private const val RING_MEMBER_GAP = 24f

/**
 * Packs [members] around [center] in concentric rings, in a deterministic
 * angular order (members are sorted by id, so the arrangement is reproducible).
 *
 * The first member sits at [center]; the rest fill rings spaced by [ringGap],
 * each seating only as many members as fit around its circumference.
 */
fun ringPack(members: List<LayoutNode>, center: Offset, ringGap: Float): Map<SpatialId, Offset> {
    val ordered = members.sortedBy { it.id.value }
    val out = HashMap<SpatialId, Offset>(ordered.size)
    if (ordered.isEmpty()) {
        return out
    }

    out[ordered.first().id] = center
    if (ordered.size == 1) {
        return out
    }

    // Position 0 is the center member, so ring slots start at 1, and each ring takes the next
    // ring.count members in sorted order.
    var index = 1
    planRings(ordered, ringGap).rings.forEach { ring ->
        for (slot in 0 until ring.count) {
            val node = ordered[index + slot]
            // Slots are spaced evenly around the ring: four members get angles 0, π/2, π and 3π/2.
            val angle = TAU * slot / ring.count
            out[node.id] = center + Offset(
                x = ring.radius * kotlin.math.cos(angle),
                y = ring.radius * kotlin.math.sin(angle),
            )
        }
        index += ring.count
    }

    return out
}

/**
 * Bounding radius of the ring block [ringPack] would produce for [members].
 */
fun clusterRadius(members: List<LayoutNode>, ringGap: Float): Float {
    if (members.isEmpty()) {
        return 0f
    }
    val ordered = members.sortedBy { it.id.value }
    return planRings(ordered, ringGap).outerRadius
}

private fun planRings(ordered: List<LayoutNode>, ringGap: Float): RingPlan {
    // Rings are as wide as their widest member, so one oversized node can't
    // overlap the next ring.
    val centerExtent = halfExtent(ordered.first())
    val rings = mutableListOf<RingSlice>()
    // Outer edge of the previous ring, or of the center member, which the next ring's members must
    // clear.
    var previousOuter = centerExtent
    var index = 1

    while (index < ordered.size) {
        val remaining = ordered.subList(index, ordered.size)
        // The ring's width comes from the widest member still left to place, even when that member
        // lands on a later ring.
        val extent = remaining.maxOf(::halfExtent)
        val slotStep = extent * 2f + RING_MEMBER_GAP
        val desiredRadius = previousOuter + extent + ringGap
        // With extent 10 and desiredRadius 100, slotStep is 44 and capacity is floor(628.3 / 44) =
        // 14. The floor of 1 makes every pass place at least one member.
        val capacity = max(1, (TAU * desiredRadius / slotStep).toInt())
        val taken = min(capacity, remaining.size)
        // Because capacity is floored, the radius grows past desiredRadius only when one forced
        // slot is wider than the whole circumference.
        val radius = max(desiredRadius, taken * slotStep / TAU)

        rings += RingSlice(radius = radius, count = taken)
        previousOuter = radius + extent
        index += taken
    }

    return RingPlan(rings = rings, outerRadius = previousOuter)
}

/** Ids of pinned nodes that have a seed position. */
fun anchoredIds(nodes: List<LayoutNode>, seedPositions: Map<SpatialId, Offset>): Set<SpatialId> =
    if (seedPositions.isEmpty()) {
        emptySet()
    } else {
        nodes.filter { it.pinned && it.id in seedPositions }.mapTo(HashSet()) { it.id }
    }

/** Puts pinned nodes back at their seeded positions in [computed]. */
internal fun respectPins(
    nodes: List<LayoutNode>,
    seedPositions: Map<SpatialId, Offset>,
    computed: HashMap<SpatialId, Offset>,
): Map<SpatialId, Offset> {
    nodes.forEach { node ->
        if (node.pinned) {
            // A pinned node with no seed keeps its computed position. The map is changed in place
            // and then returned.
            seedPositions[node.id]?.let { computed[node.id] = it }
        }
    }
    return computed
}
