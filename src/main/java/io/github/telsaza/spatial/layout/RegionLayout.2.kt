/*
 * Runs a region layout's arrangement on a background dispatcher and derives a bounding box per
 * group from computed positions. Each group's box is the union of its members' centered
 * rectangles, padded once.
 */
package io.github.telsaza.spatial.layout

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import io.github.telsaza.spatial.SpatialId
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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
