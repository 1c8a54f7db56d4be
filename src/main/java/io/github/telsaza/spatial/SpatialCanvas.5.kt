/*
 * Works out how a spatial canvas draws its edges: an animated highlight value for each edge,
 * arrowhead triangles, and the boundary points where each edge meets its items. edgePorts spreads
 * each item's edge endpoints along that item's bounds, and keeps only edges that got a port at
 * both ends. edgeAnchors uses those ports first. Without a port it uses the boundary point along
 * the line between the two centres, and without bounds it uses the centre itself. Positions and
 * bounds are read from SpatialCanvasState when the call is made.
 */
package io.github.telsaza.spatial

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import io.github.telsaza.spatial.geometry.SpatialGeometry
import io.github.telsaza.spatial.geometry.SpatialPorts

/**
 * Animated highlight boost per edge id: 1 while the edge is in [highlightedEdgeIds],
 * 0 otherwise. Entries of edges that are no longer present are dropped.
 */
@Composable
private fun rememberEdgeHighlightBoosts(
    edges: List<SpatialEdge>,
    highlightedEdgeIds: Set<SpatialId>,
): Map<SpatialId, Float> {
    // With no edges, an empty map is returned and no animation state is created.
    if (edges.isEmpty()) return emptyMap()
    val reducedMotion = LocalSpatialReducedMotion.current
    val spec = spatialIndicationSpec(reducedMotion, tween(220))
    // The map survives recomposition and is filled by each edge's SideEffect, so callers read the
    // latest boost values.
    val boosts = remember { mutableStateMapOf<SpatialId, Float>() }
    val edgeIds = edges.map { it.id }

    // Keyed on the id list, this runs again only when edges are added, removed or reordered, and
    // drops boosts of edges that are gone.
    LaunchedEffect(edgeIds) {
        boosts.keys.retainAll(edges.map { it.id }.toSet())
    }

    // key(edge.id) ties each animation to its edge id, so reordering edges keeps each edge's
    // running animation with that edge.
    edges.forEach { edge ->
        key(edge.id) {
            // Each edge animates its own boost and publishes it into the shared map.
            val boost by animateFloatAsState(
                targetValue = if (edge.id in highlightedEdgeIds) 1f else 0f,
                animationSpec = spec,
                label = "spatialEdgeHighlight",
            )
            // SideEffect publishes the value only after a composition succeeds.
            SideEffect { boosts[edge.id] = boost }
        }
    }
    return boosts
}

/** Fills a small arrowhead triangle at [tip], oriented along [dir], reusing [path]. */
private fun DrawScope.drawArrow(
    path: Path,
    tip: Offset,
    dir: Offset,
    length: Float,
    width: Float,
    color: Color,
) {
    // A zero direction has no orientation, so nothing is drawn.
    if (dir == Offset.Zero) return
    val (a, b) = SpatialGeometry.arrowhead(tip, dir, length, width)
    // rewind clears the previous triangle so one Path can be reused for every arrow.
    path.rewind()
    path.moveTo(tip.x, tip.y)
    path.lineTo(a.x, a.y)
    path.lineTo(b.x, b.y)
    path.close()
    drawPath(path, color)
}

/**
 * Computes the port anchor points for every edge.
 *
 * When [minSeparation] > 0, each item's incident edge endpoints are spread along
 * its boundary so edges stop stacking at the item's center. With no edges or
 * [minSeparation] <= 0 the result is empty and callers fall back to
 * centre-to-centre boundary anchoring.
 */
fun edgePorts(
    edges: List<SpatialEdge>,
    state: SpatialCanvasState,
    minSeparation: Float,
): Map<SpatialId, Pair<Offset, Offset>> {
    if (edges.isEmpty() || minSeparation <= 0f) return emptyMap()
    // Group port requests by item; each request points toward the edge's other end.
    val byItem = HashMap<SpatialId, MutableList<SpatialPorts.PortRequest>>()
    for (edge in edges) {
        // Edges without a position at either end are also skipped by the lines below.
        if (edge.from == edge.to) continue // self-loops get no ports
        val fromPos = state.positions[edge.from] ?: continue
        val toPos = state.positions[edge.to] ?: continue
        // Each edge adds two requests, one on each end item, aimed at the opposite centre; edges
        // A→B and A→C give A two requests and B and C one each.
        byItem.getOrPut(edge.from) { ArrayList() }.add(SpatialPorts.PortRequest(edge.id, toPos))
        byItem.getOrPut(edge.to) { ArrayList() }.add(SpatialPorts.PortRequest(edge.id, fromPos))
    }

    val fromAnchors = HashMap<SpatialId, Offset>()
    val toAnchors = HashMap<SpatialId, Offset>()
    // Each connected item's boundary anchors keyed by edge id, built once per item.
    val portsByItem = HashMap<SpatialId, Map<SpatialId, Offset>>(byItem.size)
    for ((itemId, requests) in byItem) {
        // Items without bounds yet are skipped; their edges fall back to centre anchoring.
        val bounds = state.itemBounds(itemId) ?: continue
        portsByItem[itemId] = SpatialPorts.distribute(bounds, requests, minSeparation)
    }
    for (edge in edges) {
        portsByItem[edge.from]?.get(edge.id)?.let { fromAnchors[edge.id] = it }
        portsByItem[edge.to]?.get(edge.id)?.let { toAnchors[edge.id] = it }
    }

    val out = HashMap<SpatialId, Pair<Offset, Offset>>(edges.size)
    for (edge in edges) {
        // Only edges with both ends ported are included.
        fromAnchors[edge.id]
            ?.let { from -> toAnchors[edge.id]?.let { to -> out[edge.id] = from to to } }
    }
    return out
}

/**
 * Boundary anchors for [edge]: port points when [ports] routes it, otherwise the
 * items' outlines. Null if either endpoint has no position.
 */
fun edgeAnchors(
    edge: SpatialEdge,
    state: SpatialCanvasState,
    ports: Map<SpatialId, Pair<Offset, Offset>>,
): EdgeAnchors? {
    val fromCenter = state.positions[edge.from] ?: return null
    val toCenter = state.positions[edge.to] ?: return null
    val ported = ports[edge.id]
    // Fallback order: the port, then the boundary point facing the other centre, then the bare
    // centre.
    val from = ported?.first ?: state.itemBounds(edge.from)
        ?.let { rect -> SpatialGeometry.rectBoundaryPoint(rect, fromCenter, toCenter) }
        ?: fromCenter
    val to = ported?.second ?: state.itemBounds(edge.to)
        ?.let { rect -> SpatialGeometry.rectBoundaryPoint(rect, toCenter, fromCenter) }
        ?: toCenter
    // The last argument records whether port anchors were used.
    return EdgeAnchors(from, to, fromCenter, toCenter, ported != null)
}
