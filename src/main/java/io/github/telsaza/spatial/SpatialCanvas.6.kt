/*
 * Turns graph edges into drawable geometry and finds the edge under a point. spatialRoutingPlan
 * first works out what depends on other edges: bundle and gateway detours, stepped lanes, and
 * bounding rects. edgeGeometry then builds one edge's points, reading lanes and detours from that
 * plan. fanIndices numbers parallel edges for curve offsets. hitTestEdge rebuilds each edge's
 * geometry to measure distance, so the plan, fan indices and ports passed in should come from the
 * same edges and state that are drawn.
 */
package io.github.telsaza.spatial

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import io.github.telsaza.spatial.geometry.SpatialEdgeRouting
import io.github.telsaza.spatial.geometry.SpatialGeometry
import io.github.telsaza.spatial.geometry.SpatialRoutingPlan
import kotlin.math.max

// Shapes whose geometry depends on a shared routing plan.
private val PlannedShapes = setOf(
    SpatialEdgeShape.EdgePathBundling,
    SpatialEdgeShape.RegionGateway,
    SpatialEdgeShape.Arc,
    SpatialEdgeShape.Stepped,
    SpatialEdgeShape.OrthogonalRounded,
    SpatialEdgeShape.Tapered,
)

fun spatialRoutingPlan(
    edges: List<SpatialEdge>,
    state: SpatialCanvasState,
    ports: Map<SpatialId, Pair<Offset, Offset>>,
    spec: SpatialEdgeRoutingSpec,
    curveBulge: Float = 0f,
    baseBulge: Float = 0f,
    fanIndexByEdge: Map<SpatialId, Int> = emptyMap(),
): SpatialRoutingPlan {
    // Returns Empty when no edge uses a planned shape, so graphs with only straight or curved
    // edges do no routing work.
    if (edges.isEmpty() || edges.none { it.shape in PlannedShapes }) return SpatialRoutingPlan.Empty

    val anchors = HashMap<SpatialId, EdgeAnchors>(edges.size)
    // Edges whose anchors can't be resolved get no entry here, so they get no detour, lane or
    // bounds below.
    for (edge in edges) edgeAnchors(edge, state, ports)?.let { anchors[edge.id] = it }
    val positions = state.positions.toMap()

    // Bundled wires detour through the positions of their member nodes; gateway wires through one gate.
    val detours = HashMap<SpatialId, List<Offset>>()
    // Member ids with no position are dropped, so a detour can be shorter than its member list, or
    // even empty.
    for ((edge, members) in SpatialEdgeRouting.bundleDetours(
        linksOf(edges, anchors, SpatialEdgeShape.EdgePathBundling),
        positions,
        spec.bundlingDetourLimit,
    )) detours[edge] = members.mapNotNull { positions[it] }

    // Gateway detours go into the same map as bundle detours; each edge has one shape, so the two
    // loops never write the same key.
    for ((edge, gate) in SpatialEdgeRouting.gatewayGates(
        linksOf(edges, anchors, SpatialEdgeShape.RegionGateway),
        positions,
        spec.gatewayGroupOf,
    )) detours[edge] = listOf(gate)

    // Every anchored edge is passed as a start-to-end pair, not only the stepped ones.
    val steppedLanes = SpatialEdgeRouting.steppedLanes(
        linksOf(edges, anchors, SpatialEdgeShape.Stepped),
        anchors.mapValues { it.value.let { e -> e.start to e.end } },
        spec.stepLaneSpacing,
    )

    val bounds = HashMap<SpatialId, Rect>()
    for (edge in edges) {
        val a = anchors[edge.id] ?: continue
        // A quadratic curve stays inside the hull of its start, control and end points. Padding by
        // half the wider taper covers the ribbon: widths 4 and 10 give a pad of 5.
        if (edge.shape == SpatialEdgeShape.Tapered) {
            val ctrl = SpatialGeometry.curveControl(
                a.start, a.end, curveBulge, fanIndexByEdge[edge.id] ?: 0, baseBulge,
            )
            val pad = max(spec.taperStartWidth, spec.taperEndWidth) / 2f
            val hull = SpatialGeometry.boundsOf(listOf(a.start, ctrl, a.end))
            bounds[edge.id] = Rect(
                hull.left - pad, hull.top - pad, hull.right + pad, hull.bottom + pad,
            )
            continue
        }
        if (edge.shape == SpatialEdgeShape.Arc) {
            bounds[edge.id] = SpatialGeometry.arcBounds(a.start, a.end, spec.arcCurvature)
            continue
        }
        // Shapes not handled here, such as Straight or Curved, get no bounds entry.
        val path = when (edge.shape) {
            SpatialEdgeShape.Stepped, SpatialEdgeShape.OrthogonalRounded ->
                orthogonalRouteOf(edge, a, spec, steppedLanes[edge.id] ?: 0)
            SpatialEdgeShape.EdgePathBundling, SpatialEdgeShape.RegionGateway -> {
                // An edge with no detour gets no bounds, while edgeGeometry still draws it as a
                // straight line.
                val detour = detours[edge.id] ?: continue
                listOf(a.start) + detour + listOf(a.end)
            }
            else -> continue
        }
        bounds[edge.id] = SpatialGeometry.boundsOf(path)
    }
    return SpatialRoutingPlan(detours, steppedLanes, bounds)
}

/**
 * Plan bounds and drawn wires both use this route, so they agree. Ported ends leave along the
 * outward axis from the node centre, and unported ends pass Offset.Zero. Only Stepped is shifted:
 * by fanOffsetMultiplier(lane) times the lane spacing.
 */
private fun orthogonalRouteOf(
    edge: SpatialEdge,
    a: EdgeAnchors,
    spec: SpatialEdgeRoutingSpec,
    lane: Int,
): List<Offset> = SpatialEdgeRouting.orthogonalRoute(
    a.start,
    if (a.ported) SpatialEdgeRouting.outwardAxis(a.start, a.fromCenter) else Offset.Zero,
    a.end,
    if (a.ported) SpatialEdgeRouting.outwardAxis(a.end, a.toCenter) else Offset.Zero,
    spec.portStubLength,
    if (edge.shape == SpatialEdgeShape.Stepped) {
        SpatialGeometry.fanOffsetMultiplier(lane) * spec.stepLaneSpacing
    } else {
        0f
    },
)

/**
 * Returns null when the edge's anchors can't be resolved. With the default Empty plan, stepped
 * wires use lane 0 and detour shapes fall back to straight lines.
 */
fun edgeGeometry(
    edge: SpatialEdge,
    state: SpatialCanvasState,
    curveBulge: Float,
    fanIndex: Int,
    ports: Map<SpatialId, Pair<Offset, Offset>> = emptyMap(),
    baseBulge: Float = 0f,
    routing: SpatialEdgeRoutingSpec = SpatialEdgeRoutingSpec(),
    plan: SpatialRoutingPlan = SpatialRoutingPlan.Empty,
): EdgeGeometry? {
    val a = edgeAnchors(edge, state, ports) ?: return null
    val start = a.start
    val end = a.end
    return when (edge.shape) {
        // Straight and label-as-edge are both a straight segment.
        // Orthogonal renders as 90° waypoints.
        SpatialEdgeShape.Straight, SpatialEdgeShape.LabelAsEdge ->
            EdgeGeometry.Polyline(listOf(start, end))
        SpatialEdgeShape.Orthogonal ->
            EdgeGeometry.Polyline(SpatialGeometry.orthogonalWaypoints(start, end))
        // Stepped and rounded wires follow the orthogonal route, offset by the plan's lane
        // (lane 0 when the plan has none), with rounded corners.
        SpatialEdgeShape.Stepped, SpatialEdgeShape.OrthogonalRounded -> {
            // Uses the same lane lookup as the plan, so the rounded wire stays inside the bounds
            // the plan computed.
            val route = orthogonalRouteOf(edge, a, routing, plan.lanes[edge.id] ?: 0)
            EdgeGeometry.Polyline(
                SpatialGeometry.roundedPolyline(route, routing.cornerRadius, 6),
            )
        }
        SpatialEdgeShape.Curved -> edgeGeometryCurved(curveBulge, baseBulge, start, end, fanIndex)
        // Bundled and gateway wires follow the plan's detour, else a straight line.
        SpatialEdgeShape.EdgePathBundling, SpatialEdgeShape.RegionGateway ->
            edgeGeometryDetour(plan, edge, start, end) ?: EdgeGeometry.Polyline(listOf(start, end))
        SpatialEdgeShape.Arc -> EdgeGeometry.Polyline(
            SpatialGeometry.arcPoints(start, end, routing.arcCurvature, 24),
        )
        // Built from the same control point as the plan's tapered bounds, as long as the same
        // bulge and fan index are passed. Widths are halved into per-side half-widths.
        SpatialEdgeShape.Tapered -> {
            val ctrl = SpatialGeometry.curveControl(start, end, curveBulge, fanIndex, baseBulge)
            EdgeGeometry.Ribbon(
                SpatialGeometry.sampleQuad(start, ctrl, end, 24),
                routing.taperStartWidth / 2f,
                routing.taperEndWidth / 2f,
            )
        }
        // The full segment is kept beside the stub runs cut from it.
        SpatialEdgeShape.PartialStub -> {
            val runs = listOf(start, end)
            EdgeGeometry.Segments(
                SpatialGeometry.partialStubRuns(runs, routing.stubFraction),
                runs,
            )
        }
    }
}

/**
 * Numbers edges in list order within each unordered node pair. For example, A→B, B→A, A→B get 0, 1
 * and 2, so reordering the edges changes each fan offset.
 */
fun fanIndices(edges: List<SpatialEdge>): Map<SpatialId, Int> {
    val perPair = HashMap<String, Int>()
    val out = HashMap<SpatialId, Int>()
    for (edge in edges) {
        // Key is order-independent so both directions between two nodes share a counter.
        val key = if (edge.from.value <= edge.to.value) {
            edge.from.value + "|" + edge.to.value
        } else {
            edge.to.value + "|" + edge.from.value
        }
        val lane = perPair[key] ?: 0
        perPair[key] = lane + 1
        out[edge.id] = lane
    }
    return out
}

/**
 * Starts from thresholdPx, so only an edge strictly closer than the threshold can win, and ties
 * keep the earlier edge. Returns null when none is near enough.
 */
fun hitTestEdge(
    state: SpatialCanvasState,
    edges: List<SpatialEdge>,
    spacePoint: Offset,
    curveBulge: Float,
    thresholdPx: Float,
    fanIndexByEdge: Map<SpatialId, Int>,
    ports: Map<SpatialId, Pair<Offset, Offset>> = emptyMap(),
    baseBulge: Float = 0f,
    routing: SpatialEdgeRoutingSpec = SpatialEdgeRoutingSpec(),
    plan: SpatialRoutingPlan = SpatialRoutingPlan.Empty,
): SpatialEdge? {
    var best: SpatialEdge? = null
    var bestDist = thresholdPx
    for (edge in edges) {
        val g = edgeGeometry(
            edge, state, curveBulge, fanIndexByEdge[edge.id] ?: 0,
            ports, baseBulge, routing, plan,
        ) ?: continue
        val d = when (g) {
            is EdgeGeometry.Quad -> SpatialGeometry.distanceToQuad(spacePoint, g.start, g.control, g.end)
            is EdgeGeometry.Polyline -> polylineDistance(spacePoint, g.points)
            is EdgeGeometry.Segments -> g.runs.minOfOrNull { polylineDistance(spacePoint, it) } ?: Float.MAX_VALUE
            is EdgeGeometry.Ribbon -> polylineDistance(spacePoint, g.spine)
        }
        if (d < bestDist) { bestDist = d; best = edge }
    }
    return best
}
