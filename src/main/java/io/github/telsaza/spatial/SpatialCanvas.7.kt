/*
 * Computes where edge labels sit on the canvas, how they are angled and how wide they may be, and
 * animates their scale-driven opacity. The viewport produces a label frame. The anchor pass culls
 * each edge against that frame, builds the edge's routed geometry and places a label at the path
 * midpoint. The fade driver publishes its animated alpha into a caller-owned MutableState instead
 * of returning it.
 */
package io.github.telsaza.spatial

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalDensity
import io.github.telsaza.spatial.geometry.SpatialEdgeCulling
import io.github.telsaza.spatial.geometry.SpatialGeometry
import io.github.telsaza.spatial.geometry.SpatialRoutingPlan
import kotlin.math.abs
import kotlin.math.max

/** Shortest distance from [point] to the polyline through [points], or [Float.MAX_VALUE] with fewer than two points. */
private fun polylineDistance(point: Offset, points: List<Offset>): Float {
    // A single point or an empty list has no segment, so the largest float is returned and any
    // nearest-distance comparison ignores this polyline.
    if (points.size < 2) return Float.MAX_VALUE
    // For points [a, b, c], zipWithNext yields the segments a–b and b–c, and minOf keeps the
    // nearest segment's distance.
    return points.zipWithNext().minOf { (a, b) -> SpatialGeometry.distanceToSegment(point, a, b) }
}

/**
 * Animates the scale-driven opacity of edge labels (see [spatialEdgeLabelFadeAlpha]) and writes
 * the resolved value to [sink].
 *
 * Draws nothing; it only keeps the fade animation alive and publishes its value.
 */
@Composable
private fun SpatialEdgeLabelFadeDriver(
    state: SpatialCanvasState,
    style: SpatialEdgeLabelStyle,
    sink: MutableState<Float>,
) {
    val reducedMotion = LocalSpatialReducedMotion.current
    // Reduced motion is passed into the spec choice, so the 180 ms tween is only what is requested
    // when motion is allowed.
    val spec = spatialIndicationSpec(reducedMotion, tween(durationMillis = 180))
    // The target alpha is recomputed from the current viewport scale on every recomposition, and
    // the animation eases toward it.
    val target by animateFloatAsState(
        spatialEdgeLabelFadeAlpha(state.viewport.scale, style),
        spec,
        label = "spatialEdgeLabelFade",
    )
    // Publishes the animated alpha after each composition.
    SideEffect { sink.value = target }
}

/**
 * The viewport-derived label frame, recomputed when the viewport size, scale or offset changes.
 */
@Composable
fun rememberSpatialLabelFrame(
    state: SpatialCanvasState,
): State<SpatialLabelFrame> = remember(state) {
    // Keyed on state alone, so the derived frame is rebuilt only when a different canvas state is
    // supplied.
    derivedStateOf {
        val viewport = state.viewport
        spatialLabelFrame(
            viewport.viewportSize.width,
            viewport.viewportSize.height,
            viewport.scale,
            viewport.offset,
        )
    }
}

/**
 * Builds and memoizes the label layout pass — one [LabelAnchor] per edge of [edges] that passes
 * culling and has geometry, keyed by edge id.
 *
 * Composable because the label offsets are read from [LocalDensity] and converted to canvas px.
 */
@Composable
fun rememberSpatialLabelAnchors(
    state: SpatialCanvasState,
    edges: List<SpatialEdge>,
    /** The viewport frame edges are culled against. */
    frameState: State<SpatialLabelFrame>,
    labelStyle: SpatialEdgeLabelStyle,
    curveBulge: Float,
    baseBulge: Float,
    fanIndexByEdge: Map<SpatialId, Int>,
    maxFanIndex: Int,
    portsState: State<Map<SpatialId, Pair<Offset, Offset>>>,
    routing: SpatialEdgeRoutingSpec,
    planState: State<SpatialRoutingPlan>,
): State<Map<SpatialId, LabelAnchor>> {
    // Density is read here, outside derivedStateOf, so the dp-to-px values below are plain keys of
    // the remember call.
    val density = LocalDensity.current
    val marginPx = with(density) { labelStyle.margin.toPx() }
    val minWidthPx = with(density) { labelStyle.minWidth.toPx() }
    val offsetPx = with(density) { labelStyle.perpendicularOffset.toPx() }
    val fanSpacingPx = with(density) { labelStyle.fanSpacing.toPx() }
    val rotateWithEdge = labelStyle.rotateWithEdge
    // Any key change, including a density-driven px change, discards and rebuilds the derived
    // state. The State parameters are read inside it, so their value changes recompute anchors
    // without a rebuild.
    return remember(
        state, frameState, edges, fanIndexByEdge, maxFanIndex, curveBulge, baseBulge,
        offsetPx, fanSpacingPx, marginPx, minWidthPx, rotateWithEdge,
        routing, portsState, planState,
    ) {
        derivedStateOf {
            val ports = portsState.value
            val plan = planState.value
            val labelFrame = frameState.value.rect
            // The cull margin covers the edge's stray plus the widest perpendicular label offset.
            val labelMargin = SpatialEdgeCulling.strayAllowance(
                curveBulge, baseBulge, maxFanIndex, spatialMaxItemHalfExtent(state),
            ) + offsetPx + abs(SpatialGeometry.fanLabelOffset(maxFanIndex, fanSpacingPx))
            // Sized for the worst case in which every edge gets a label.
            val out = HashMap<SpatialId, LabelAnchor>(edges.size)
            for (edge in edges) {
                // Culling runs before geometry is built, so off-screen edges cost no path
                // construction.
                if (!edgePassesCull(edge, state, plan, labelFrame, labelMargin)) continue
                // An edge missing from the fan map is placed in lane 0.
                val fanIndex = fanIndexByEdge[edge.id] ?: 0
                // Edges whose geometry cannot be resolved get no anchor and are left out of the
                // map.
                val geometry = edgeGeometry(edge, state, curveBulge, fanIndex, ports, baseBulge, routing, plan)
                    ?: continue
                val points = geometry.points()
                val mid = SpatialGeometry.pathMidpoint(points)
                // The label is shifted along the midpoint normal by its offset plus its fan lane.
                val normal = SpatialGeometry.perpendicular(mid.tangent)
                // A labelAsEdge label is seated exactly on the path; every other style keeps the
                // label a perpendicular offset away from the line.
                val onPath = edge.shape == SpatialEdgeShape.LabelAsEdge
                // Lane spacing is added to the base offset, so parallel edges' labels land in
                // separate perpendicular lanes.
                val perp = if (onPath) 0f else offsetPx + SpatialGeometry.fanLabelOffset(fanIndex, fanSpacingPx)
                out[edge.id] = LabelAnchor(
                    mid.center + normal * perp,
                    if (labelStyle.rotateWithEdge) spatialTangentDegrees(mid.tangent) else 0f,
                    // A labelAsEdge label is bounded by its own path length; everything else uses
                    // the margin-aware label width.
                    if (onPath) {
                        // The path length is floored at the minimum width. For example, a 40 px
                        // path with a 60 px minimum allows 60 px.
                        max(mid.pathLength, minWidthPx)
                    } else {
                        SpatialGeometry.edgeLabelMaxWidth(mid.pathLength, marginPx, minWidthPx)
                    },
                )
            }
            // Keys are edge ids. Culled or geometry-less edges are absent, so callers must treat a
            // missing key as "no label".
            out
        }
    }
}
