/*
 * Positions grouped nodes so that each group stays together as its own cluster, and pushes the
 * clusters apart as whole rectangles. `arrange` first lays out each group on its own through
 * `IncrementalLayout` and measures each cluster's padded bounds. It then places clusters that have
 * no seeds into free ring slots found by `freeSlot`, and relaxes every cluster rectangle with
 * `relaxOverlaps`. Each time a cluster moves, `translate` shifts its node positions and its bounds
 * by the same offset, so both stay in sync. The result holds the final node positions and the
 * final region rectangles.
 */
package io.github.telsaza.spatial.layout

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import io.github.telsaza.spatial.SpatialId
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lays out nodes that carry a [LayoutNode.group] value so each group (a "region") occupies a
 * coherent area, and regions are then pushed apart through the same overlap-relaxation solver
 * that nodes use.
 *
 * Algorithm, one level of hierarchy:
 * 1. Partition nodes by `group` (group-less nodes form their own implicit region under the
 *    empty key).
 * 2. Run [inner] independently per partition (default: [ForceDirectedLayout]).
 * 3. Bound each partition's result, inflated by [regionPadding].
 * 4. Regions whose members all have seeds are settled and stay where they are; fresh regions
 *    without any seeded member are placed into free slots on rings around the occupied area.
 * 5. Relax the region rects with [relaxOverlaps], keeping settled regions pinned.
 * 6. Translate each node by its region's displacement.
 */
public class RegionLayout(
    private val inner: SpatialLayout = ForceDirectedLayout(),
    override val regionPadding: Float = 64f,
    private val regionGap: Float = 160f,
) : SpatialRegionLayout {

    /**
     * Returns node positions together with the rectangle of each region, keyed by group. A
     * region's bounds are the box around its free members, grown by `regionPadding`, after every
     * move.
     */
    override fun arrange(
        nodes: List<LayoutNode>,
        edges: List<LayoutEdge>,
        seedPositions: Map<SpatialId, Offset>,
    ): RegionArrangement {
        // With no nodes there is nothing to partition, so it returns empty positions and empty
        // bounds.
        if (nodes.isEmpty()) return RegionArrangement(emptyMap(), emptyMap())

        val partitions: Map<String, List<LayoutNode>> = nodes.groupBy { it.group ?: "" }
        // Sorting the keys makes the result independent of input order. The same order decides
        // which fresh region gets slotted first and so which one claims the nearer rings.
        val partitionKeys = partitions.keys.sorted()

        // Step 2: lay out each partition independently (its own inner layout, its own edges).
        val incremental = IncrementalLayout(inner)
        // The inner maps are mutable because `translate` moves positions in place, and the
        // LinkedHashMap keeps the sorted key order.
        val regionNodes = LinkedHashMap<String, MutableMap<SpatialId, Offset>>(partitionKeys.size)
        val regionAnchors = HashMap<String, List<LayoutNode>>(partitionKeys.size)
        for (key in partitionKeys) {
            val members = partitions.getValue(key)
            val memberIds = members.mapTo(HashSet()) { it.id }
            // Edges that cross groups are dropped here, so they never pull the members of two
            // different groups together.
            val memberEdges = edges.filter { it.from in memberIds && it.to in memberIds }
            val memberSeeds = seedPositions.filterKeys { it in memberIds }
            // The result is copied into a new map so that later translations edit a map owned by
            // this method.
            regionNodes[key] = HashMap(incremental.layout(members, memberEdges, memberSeeds))
            // Anchors are members that are pinned and have a seed position.
            regionAnchors[key] = members.filter { it.pinned && it.id in seedPositions }
        }

        // A region is settled when every one of its members already has a seed position.
        val settled = partitionKeys.associateWith { key ->
            val members = partitions.getValue(key)
            // For example, a region of three members settles only if all three ids have seeds; two
            // seeded members out of three leave it unsettled.
            members.isNotEmpty() && members.all { it.id in seedPositions }
        }

        val regionBounds = LinkedHashMap<String, Rect>(partitionKeys.size)
        for (key in partitionKeys) {
            val members = partitions.getValue(key)
            val locals = regionNodes.getValue(key)
            val anchorIds = regionAnchors.getValue(key).mapTo(HashSet()) { it.id }
            // When every member is an anchor, the fallback below sizes the region by all of its
            // members instead.
            val freeMembers = members.filter { it.id !in anchorIds }
            // Size the region by its free members; anchors must not inflate it when they are
            // far from the cluster.
            regionBounds[key] = boundsOf(freeMembers.ifEmpty { members }, locals, regionPadding)
        }

        // Step 4: settled regions occupy space first, then fresh ones are slotted around them.
        val occupied = ArrayList<Rect>()
        for (key in partitionKeys.filter { settled.getValue(it) }) occupied += regionBounds.getValue(key)
        // Slot spacing is the largest side of any region plus the gap. For example, regions of
        // 300x200 and 500x100 with the default gap give a step of 500 + 160 = 660.
        val step = (regionBounds.values.maxOfOrNull { maxOf(it.width, it.height) } ?: 0f) + regionGap

        var newRegionIndex = 0
        partitionKeys.filterNot { settled.getValue(it) }.forEach { key ->
            val bounds = regionBounds.getValue(key)
            val members = partitions.getValue(key)
            // A partly seeded region is not moved into a slot, but it still reserves its current
            // rectangle below.
            val partlySeeded = members.any { it.id in seedPositions }
            if (!partlySeeded) {
                val slot = freeSlot(occupied, bounds.size.let { Offset(it.width, it.height) }, step, newRegionIndex)
                // Only slotted regions advance the index, so each fresh region starts its search
                // one slot further around the ring.
                newRegionIndex++
                translate(
                    region = key,
                    regionNodes = regionNodes,
                    regionBounds = regionBounds,
                    by = slot - bounds.center,
                )
            }
            // The rectangle is added after any move, so later fresh regions avoid where this
            // region now sits.
            occupied += regionBounds.getValue(key)
        }

        // Step 5: relax region rects with the node-level overlap solver; settled regions are pinned.
        val regionLayoutNodes = partitionKeys.map { key ->
            val bounds = regionBounds.getValue(key)
            // Settled regions enter the solver as pinned nodes, so only unsettled regions are
            // moved by relaxation.
            LayoutNode(
                SpatialId(REGION_ID_PREFIX + key),
                Size(bounds.width, bounds.height),
                settled.getValue(key),
            )
        }
        val regionCenters = partitionKeys.associate { key ->
            SpatialId(REGION_ID_PREFIX + key) to regionBounds.getValue(key).center
        }
        val relaxed = relaxOverlaps(regionLayoutNodes, regionCenters, regionGap, REGION_SETTLE_ITERATIONS)

        for (key in partitionKeys) {
            val centerAfter = relaxed.getValue(SpatialId(REGION_ID_PREFIX + key))
            val centerBefore = regionBounds.getValue(key).center
            // The shift between each region's center before and after relaxation is applied to
            // every member of that region.
            val displacement = centerAfter - centerBefore
            if (displacement != Offset.Zero) {
                translate(key, regionNodes, regionBounds, displacement)
            }
        }

        // Step 6: merge. Pinned nodes with a seed keep their seed position.
        val positions = HashMap<SpatialId, Offset>(nodes.size)
        // The groups do not share nodes, so merging their position maps never overwrites an entry.
        for (locals in regionNodes.values) positions.putAll(locals)
        for (node in nodes) {
            // Pinned nodes with a seed snap back to that seed even when their region was moved,
            // which can leave them outside the reported region bounds.
            if (node.pinned) seedPositions[node.id]?.let { positions[node.id] = it }
        }

        return RegionArrangement(positions, regionBounds.toMap())
    }

    private fun translate(
        region: String,
        regionNodes: Map<String, MutableMap<SpatialId, Offset>>,
        regionBounds: MutableMap<String, Rect>,
        by: Offset,
    ) {
        // A zero move changes nothing, so it returns early and skips the copy of the key set.
        if (by == Offset.Zero) return
        val locals = regionNodes.getValue(region)
        // The keys are copied to a list first, so the loop does not iterate over the same map it
        // writes into.
        for (id in locals.keys.toList()) locals[id] = locals.getValue(id) + by
        regionBounds[region] = regionBounds.getValue(region).translate(by)
    }

    /**
     * Searches rings of slots around the center of the occupied regions (ring `n` has `6 * n`
     * slots, `n * step` away) and returns the first slot whose rect of [size] misses every
     * occupied region inflated by half the region gap. [index] rotates the starting slot.
     * Falls back to a point one ring beyond the last one.
     */
    private fun freeSlot(
        occupied: List<Rect>,
        size: Offset,
        step: Float,
        index: Int,
    ): Offset {
        // When nothing is occupied yet, the first fresh region is centered at the origin.
        if (occupied.isEmpty() && index == 0) return Offset.Zero
        // The search centers on the average center of all occupied rectangles. Dividing by at
        // least one prevents a division by zero when the list is empty.
        val center = occupied.fold(Offset.Zero) { acc, r -> acc + r.center } / occupied.size.coerceAtLeast(1).toFloat()
        // Ring 0 is the center point itself, and it is tried only when nothing is occupied yet.
        for (ring in (if (occupied.isEmpty()) 0 else 1)..MAX_SLOT_RINGS) {
            val steps = if (ring == 0) 1 else ring * 6
            for (i in 0 until steps) {
                // For example, with index 3 on ring 1 the search begins at slot 3 of 6, an angle
                // of half a turn, which is directly left of the center.
                val angle = TAU * ((i + index) % steps) / steps
                val candidate = center + Offset(cos(angle) * ring * step, sin(angle) * ring * step)
                val candidateRect = Rect(
                    candidate.x - size.x / 2f, candidate.y - size.y / 2f,
                    candidate.x + size.x / 2f, candidate.y + size.y / 2f,
                )
                // Inflating each occupied rectangle by half the gap keeps at least that much space
                // between a candidate and its neighbors.
                if (occupied.none { it.inflate(regionGap / 2f).overlaps(candidateRect) }) return candidate
            }
        }
        // If every slot up to the last ring is blocked, the region goes one step beyond that ring
        // on the positive x axis without any overlap check.
        return center + Offset((MAX_SLOT_RINGS + 1) * step, 0f)
    }

    private companion object {
        const val TAU = 2f * PI.toFloat()

        /** Iteration cap for the region relaxation pass. */
        const val REGION_SETTLE_ITERATIONS = 64

        /** Max slot ring for [freeSlot]; the fallback lies one ring further out. */
        const val MAX_SLOT_RINGS = 64

        /** Prefix for synthetic region ids, keeping them apart from node ids. */
        const val REGION_ID_PREFIX = "region:"
    }
}

/*
 * Runs a region layout's arrangement on a background dispatcher and derives a bounding box per
 * group from computed positions. Each group's box is the union of its members' centered
 * rectangles, padded once.
 */

/**
 * Convenience suspend call for a [SpatialRegionLayout] arrangement.
 */
suspend fun SpatialRegionLayout.computeArrangement(
    nodes: List<LayoutNode>,
    edges: List<LayoutEdge>,
    seedPositions: Map<SpatialId, Offset> = emptyMap(),
): RegionArrangement = withContext(Dispatchers.Default) {
    // The caller suspends while arrange runs on Dispatchers.Default, off the calling thread.
    arrange(nodes, edges, seedPositions)
}

/**
 * Computes each region group's bounding box from the node positions.
 * Nodes without a group are keyed with the empty string.
 */
fun regionExtents(
    nodes: List<LayoutNode>,
    positions: Map<SpatialId, Offset>,
    padding: Float,
): Map<String, Rect> = nodes.groupBy { it.group ?: "" }
    .mapValues { (_, group) -> boundsOf(group, positions, padding) }

/** Union of the members' rectangles, inflated by [padding]; [Rect.Zero] if none has a position. */
fun boundsOf(
    members: List<LayoutNode>,
    positions: Map<SpatialId, Offset>,
    padding: Float,
): Rect {
    var rect: Rect? = null
    members.forEach { node ->
        val p = positions[node.id] ?: return@forEach
        val half = node.size / 2f
        // Positions are centers, so a node at (10, 10) with size 20x10 spans (0, 5) to (20, 15).
        val r = Rect(p.x - half.width, p.y - half.height, p.x + half.width, p.y + half.height)
        // The first positioned member seeds rect, and each later one widens it to the outer edges
        // of both.
        rect = rect?.run {
            Rect(min(left, r.left), min(top, r.top), max(right, r.right), max(bottom, r.bottom))
        } ?: r
    }
    return rect?.inflate(padding) ?: Rect.Zero
}
