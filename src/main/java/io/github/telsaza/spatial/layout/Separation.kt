/*
 * Detects and removes overlaps between axis-aligned node boxes centred on the given positions.
 * overlappingPairs only reports the pairs whose padded boxes intersect. relaxOverlaps copies the
 * position map and then edits that one copy in a fixed order: spreadCoincident, then expandToClear
 * when no node is pinned, then repeated pairwise pushes. Both helpers call getValue on the map, so
 * relaxOverlaps filters the nodes first to make sure every node they receive has an entry.
 */
package io.github.telsaza.spatial.layout

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import io.github.telsaza.spatial.SpatialId
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/** Cap on how far [expandToClear] can spread the whole layout. */
private const val MAX_EXPANSION = 12f

/** Tau, for angles around a ring. */
private const val TAU = 6.2831855f

/**
 * Salt mixed into the hash that derives the push direction for two nodes whose centers coincide
 * exactly.
 */
private const val COINCIDENT_SALT = 53

/**
 * Returns every pair of [nodes] whose bounding boxes (each expanded by [padding]) still overlap at
 * the given [positions].
 *
 * Nodes missing from [positions] are ignored.
 */
fun overlappingPairs(
    nodes: List<LayoutNode>,
    positions: Map<SpatialId, Offset>,
    padding: Float = 0f,
): List<Pair<SpatialId, SpatialId>> {
    // Materialize each node with a position as an axis-aligned rect, inflated by padding/2 on each
    // side so that "separated by padding" means no overlap here.
    val rects = buildList {
        for (node in nodes) {
            // A node without a position adds no rect, so it can never appear in the result.
            val center = positions[node.id] ?: continue
            add(
                node.id to Rect(
                    left = center.x - node.size.width / 2f - padding / 2f,
                    top = center.y - node.size.height / 2f - padding / 2f,
                    right = center.x + node.size.width / 2f + padding / 2f,
                    bottom = center.y + node.size.height / 2f + padding / 2f,
                )
            )
        }
    }

    // Each unordered pair is tested once, with the earlier node of the list first in the pair.
    val overlaps = mutableListOf<Pair<SpatialId, SpatialId>>()
    for (i in rects.indices) {
        val (idA, rectA) = rects[i]
        for (j in i + 1 until rects.size) {
            val (idB, rectB) = rects[j]
            // Compose's Rect.overlaps does not count boxes whose edges only touch, so two nodes
            // exactly padding apart are not reported.
            if (rectA.overlaps(rectB)) overlaps.add(idA to idB)
        }
    }
    return overlaps
}

/**
 * Relaxes ("untangles") [positions] so no two nodes' boxes overlap, keeping a gap of [padding]
 * between them.
 *
 * The process is dependency-free and deterministic (no randomness):
 *
 * 1. **Separate coincident starts.** Nodes that begin at the *exact* same point have no overlap
 *    direction to work with, so [spreadCoincident] ring-spreads any such group first.
 * 2. **Expansion.** When no node is pinned, [expandToClear] scales the whole layout uniformly
 *    about its centroid (at most by [MAX_EXPANSION]) so that overlapping pairs clear.
 * 3. **Pair resolution.** Up to [iterations] rounds over every pair push overlapping pairs apart
 *    along the axis of smaller penetration until their edge gap on that axis is exactly
 *    [padding]. The loop stops early after a round in which no pair was corrected.
 *
 * A node is treated as immovable if [LayoutNode.pinned]; its partner then takes the whole
 * correction, while two movable nodes split it. Pairs of two pinned nodes are skipped.
 *
 * Returns [positions] itself when there are fewer than two nodes or [iterations] is not positive.
 */
fun relaxOverlaps(
    nodes: List<LayoutNode>,
    positions: Map<SpatialId, Offset>,
    padding: Float,
    iterations: Int,
): Map<SpatialId, Offset> {
    // This path hands back the caller's own map, while every later return gives a new map.
    if (nodes.size < 2 || iterations <= 0) return positions
    // Work on a private, mutable copy; the caller's map is never touched.
    val current = HashMap(positions)

    // Filtering here is what lets the helpers and the pair loop below call getValue without
    // failing.
    val placed = nodes.filter { it.id in current }
    if (placed.size < 2) return current

    // This must come before expansion, because scaling about the centroid cannot separate nodes
    // whose centres are identical.
    spreadCoincident(placed, current, padding)

    // The expansion must never inflate a layout that contains a pinned node.
    val expansionAllowed = !placed.any { it.pinned }
    if (expansionAllowed) {
        // Expansion moves every node, so it is skipped when anything is pinned, and pinned nodes
        // stay exactly where the caller put them.
        expandToClear(placed, current, padding)
    }

    repeat(iterations) {
        var corrected = false
        for (i in placed.indices) {
            val a = placed[i]
            for (j in i + 1 until placed.size) {
                val b = placed[j]
                if (a.pinned && b.pinned) continue // two pinned nodes can never be separated
                val centerA = current.getValue(a.id)
                val centerB = current.getValue(b.id)
                val delta = centerB - centerA
                // The centre distance needed on x for the gap to be padding. For example, widths
                // 40 and 40 with padding 10 give 50.
                val clearX = (a.size.width + b.size.width) / 2f + padding
                val clearY = (a.size.height + b.size.height) / 2f + padding
                val penetrationX = clearX - abs(delta.x)
                val penetrationY = clearY - abs(delta.y)
                // The boxes are separate if either axis already has enough room; a value of
                // exactly zero counts as clear.
                if (penetrationX <= 0f || penetrationY <= 0f) continue

                // Minimal move direction: along the axis of smallest penetration. Exactly-coincident
                // centers have no such axis, so fall back to a deterministic, id-derived direction.
                val push = when {
                    delta == Offset.Zero -> {
                        // The id string fixes the angle, so a coincident pair always gets the same
                        // direction. Scaling cos and sin by clearX and clearY makes the step
                        // follow the boxes' sizes.
                        val angle = hashUnit(a.id.value + "|" + b.id.value, COINCIDENT_SALT) * TAU
                        Offset(cos(angle) * clearX, sin(angle) * clearY)
                    }
                    // Example: clearX 50 with delta.x 30 gives penetrationX 20, and clearY 30 with
                    // delta.y 5 gives 25. The push is 20 along x, in the sign of delta.x, and each
                    // movable node moves 10.
                    penetrationX < penetrationY ->
                        Offset(if (delta.x >= 0f) penetrationX else -penetrationX, 0f)
                    else ->
                        Offset(0f, if (delta.y >= 0f) penetrationY else -penetrationY)
                }

                // Full move when the partner is pinned; split the move when both can move.
                if (!a.pinned) current[a.id] = centerA - (if (b.pinned) push else push / 2f)
                // a moves against the push and b moves with it, so the two halves add up to the
                // full correction. A node that later pairs correct can end up overlapping again,
                // which is why rounds repeat.
                if (!b.pinned) current[b.id] = centerB + (if (a.pinned) push else push / 2f)
                corrected = true
            }
        }
        // A round that corrects nothing leaves no overlaps, because every pair that skips a
        // correction is either clear or made of two pinned nodes.
        if (!corrected) return current // stable: no overlapping pair left
    }
    return current
}

/**
 * Separates nodes that begin at the **exact** same point. Nodes are grouped by position; each
 * group of two or more is spread in id order around a ring centered on the shared point. Pinned
 * nodes stay where they are. The ring radius is at least the largest side in the group plus
 * `padding`, and grows with the group size so the arc between neighbours is at least that step.
 */
private fun spreadCoincident(
    placed: List<LayoutNode>,
    current: HashMap<SpatialId, Offset>,
    padding: Float,
) {
    // Grouping uses exact Offset equality, so nodes that are nearly but not exactly at the same
    // point are left for the later steps.
    for ((center, group) in placed.groupBy { current.getValue(it.id) }) {
        if (group.size < 2) continue
        val footprint = group.maxOf { max(it.size.width, it.size.height) } + padding
        // This makes the ring's circumference at least group.size times footprint. For example,
        // ten nodes with footprint 50 give a radius of about 79.6, while three give 50.
        val radius = max(footprint, group.size * footprint / TAU)
        // Sorting by id makes the slot order independent of the input order.
        group.sortedBy { it.id.value }.forEachIndexed { slot, node ->
            if (node.pinned) return@forEachIndexed
            val angle = TAU * slot / group.size
            current[node.id] = center + Offset(cos(angle) * radius, sin(angle) * radius)
        }
    }
}

/**
 * Scales all positions about their centroid so overlapping pairs become padding-separated.
 *
 * Each overlapping pair contributes the smallest uniform scale that clears it on one axis (the
 * cheaper of the two); pairs whose centers coincide on both axes cannot be cleared by scaling and
 * are ignored. The largest contribution, capped at [MAX_EXPANSION], is applied once.
 */
private fun expandToClear(
    placed: List<LayoutNode>,
    current: HashMap<SpatialId, Offset>,
    padding: Float,
) {
    var factor = 1f
    for (i in placed.indices) {
        val a = placed[i]
        val centerA = current.getValue(a.id)
        for (j in i + 1 until placed.size) {
            val b = placed[j]
            val centerB = current.getValue(b.id)
            val dx = abs(centerB.x - centerA.x)
            val dy = abs(centerB.y - centerA.y)
            val clearX = (a.size.width + b.size.width) / 2f + padding
            val clearY = (a.size.height + b.size.height) / 2f + padding
            // Touching at exactly the clear distance counts as disjoint, matching the pair loop in
            // relaxOverlaps.
            if (dx >= clearX || dy >= clearY) continue // already disjoint
            // Clearing either axis separates the pair, so the cheaper axis decides.
            val needX = if (dx > 0f) clearX / dx else Float.MAX_VALUE
            val needY = if (dy > 0f) clearY / dy else Float.MAX_VALUE
            val required = min(needX, needY)
            // Only a pair with zero distance on both axes keeps MAX_VALUE, and it is skipped here.
            if (required != Float.MAX_VALUE && required > factor) factor = required
        }
    }
    if (factor <= 1f) return
    // Capping may leave some pairs overlapping; the pushes in relaxOverlaps then resolve them.
    factor = min(factor, MAX_EXPANSION)

    var sum = Offset.Zero
    for (node in placed) sum += current.getValue(node.id)
    val centroid = sum / placed.size.toFloat()
    for (node in placed) {
        val offset = current.getValue(node.id) - centroid
        // Each node's distance from the centroid grows by the factor, so every pair's distance on
        // each axis grows by the same factor.
        current[node.id] = centroid + offset * factor
    }
}

/** Half the node's diagonal. */
internal fun halfExtent(node: LayoutNode): Float = sqrt(node.size.width * node.size.width + node.size.height * node.size.height) / 2f
