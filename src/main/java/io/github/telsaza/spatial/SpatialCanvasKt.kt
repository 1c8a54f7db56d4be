/*
 * Draws the edges of a spatial canvas and reports right-button presses on it. drawEdges first
 * works out the visible space rect and a margin, then tests each edge with edgePassesCull. It
 * resolves each surviving edge's geometry, then paints an optional highlight glow, the body (a
 * filled ribbon or a stroked path) and any arrowheads in the edge's faded color. One scratch Path
 * is handed to every fill, stroke-path and arrow helper across the whole loop.
 * SpatialConnectThread fills its parent and delegates its drawing to spatialConnectThreadDraw.
 */
package io.github.telsaza.spatial

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.isSecondaryPressed
import io.github.telsaza.spatial.geometry.SpatialEdgeCulling
import io.github.telsaza.spatial.geometry.SpatialGeometry
import io.github.telsaza.spatial.geometry.SpatialRoutingPlan

/**
 * Waits for a press of the **secondary** (right) button, consumes it and reports its position to
 * [onDown], then consumes the matching up (if any).
 */
internal suspend fun PointerInputScope.detectSecondaryTapDown(onDown: (Offset) -> Unit) {
    // awaitEachGesture starts over after every gesture ends, so each press reports at most one
    // position.
    awaitEachGesture {
        val down = awaitFirstSecondaryDown()
        // Consuming the down marks it as handled for other pointer-input handlers that check
        // consumption.
        down.consume()
        onDown(down.position)
        // waitForUpOrCancellation yields null when the gesture is cancelled, and then nothing is
        // consumed.
        waitForUpOrCancellation()?.consume()
    }
}

/** Returns the first change of an event in which the secondary button is pressed and every change went down. */
private suspend fun AwaitPointerEventScope.awaitFirstSecondaryDown(): PointerInputChange {
    while (true) {
        val event = awaitPointerEvent()
        // Every change must be a fresh down, so an event in which one pointer was already down is
        // skipped, even while the secondary button is held.
        if (event.buttons.isSecondaryPressed && event.changes.all { it.changedToDown() }) {
            // When several pointers go down in the same event, only the first change's position is
            // reported.
            return event.changes[0]
        }
    }
}

/**
 * The pointer State object is passed on, not its value, so this composable body never reads it.
 */
@Composable
private fun SpatialConnectThread(
    state: SpatialCanvasState,
    from: SpatialId,
    stroke: SpatialStroke,
    pointerSpace: State<Offset>,
) {
    Box(
        Modifier.fillMaxSize().drawBehind {
            spatialConnectThreadDraw(state, from, pointerSpace, stroke, this)
        },
    )
}

/**
 * Built once and shared by every dashed edge, giving 18px dashes with 14px gaps.
 */
private val EDGE_DASH_EFFECT: PathEffect = PathEffect.dashPathEffect(floatArrayOf(18f, 14f))

/** Draws [edges] with emphasis alpha, highlight glow, dashes and arrowheads, skipping edges outside the visible viewport. */
private fun DrawScope.drawEdges(
    edges: List<SpatialEdge>,
    state: SpatialCanvasState,
    curveBulge: Float,
    highlightBoosts: Map<SpatialId, Float>,
    highlightStyle: SpatialEdgeHighlightStyle,
    fanIndexByEdge: Map<SpatialId, Int>,
    ports: Map<SpatialId, Pair<Offset, Offset>>,
    baseBulge: Float,
    emphasisAlphas: Map<SpatialId, Float>,
    maxFanIndex: Int,
    routing: SpatialEdgeRoutingSpec,
    plan: SpatialRoutingPlan,
) {
    // With no edges, nothing is drawn and no viewport math is done.
    if (edges.isEmpty()) return

    // Edge culling: compute the visible space rect once and test each edge against it.
    // `null` (a degenerate viewport) skips culling. When `null`, the margin is unused.
    val vp = state.viewport
    val vpSize = vp.viewportSize
    val visibleBox: Rect? =
        if (vpSize.width > 0 && vpSize.height > 0 && vp.scale > 0f) {
            SpatialGeometry.visibleSpaceRect(vpSize.width, vpSize.height, vp.scale, vp.offset)
        } else {
            null
        }
    // Margin: how far a curved or fanned edge can stray from its endpoints (from the bulge settings, the widest
    // fan index and the largest item half-extent), plus a fixed 64px.
    val cullMargin =
        if (visibleBox == null) {
            0f
        } else {
            SpatialEdgeCulling.strayAllowance(
                curveBulge,
                baseBulge,
                maxFanIndex,
                spatialMaxItemHalfExtent(state),
            ) + 64f
        }

    // A single Path is reused for every edge's ribbon, stroke path and arrows instead of
    // allocating one per edge.
    val ribbonScratch = Path()
    for (edge in edges) {
        // Culling runs before the geometry is built, so off-screen edges never pay for routing or
        // path building.
        if (visibleBox != null && !edgePassesCull(edge, state, plan, visibleBox, cullMargin)) continue

        // An edge missing from the fan map is drawn as fan index 0.
        val fanIndex = fanIndexByEdge[edge.id] ?: 0
        // When no geometry resolves, the edge is skipped entirely, arrowheads included.
        val geometry = edgeGeometry(edge, state, curveBulge, fanIndex, ports, baseBulge, routing, plan) ?: continue
        // Ribbon widths come from the geometry's half-widths, so only stroked edges scale by
        // weight. Weight is clamped to [0.5, 3]: weight 5 with a 2px stroke gives 6px, and weight
        // 0.1 gives 1px.
        val baseWidthPx =
            edge.stroke.width.toPx() *
                if (geometry is EdgeGeometry.Ribbon) {
                    1f
                } else {
                    edge.weight.coerceIn(0.5f, 3f)
                }
        // Emphasis alpha fades unemphasized edges; a highlighted edge is raised back by its highlight boost.
        val presence = emphasisAlphas[edge.id] ?: 1f
        val highlight = highlightBoosts[edge.id] ?: 0f
        // The larger of the two wins: presence 0.2 with highlight 0.8 draws at 0.8, so a faded
        // edge that is highlighted shows again.
        val opacityFactor = maxOf(presence, highlight)
        // All three factors multiply: color alpha 1, stroke alpha 0.5 and opacity 0.8 give alpha
        // 0.4.
        val color =
            edge.stroke.color.copy(alpha = edge.stroke.color.alpha * edge.stroke.alpha * opacityFactor)
        val dashEffect: PathEffect? = if (edge.stroke.dashed) EDGE_DASH_EFFECT else null
        // Highlight the edge with a glow underlay + a slight stroke boost. The front stroke keeps its
        // resolved color (already scaled by emphasis alpha).
        val boost = highlightBoosts[edge.id] ?: 0f
        // Glow alpha is the glow color's alpha × 0.35 × boost × opacity. With boost 0 it would be
        // transparent, and the glow is drawn only when boost is above 0.
        val glowColor =
            highlightStyle.glowColor.copy(
                alpha = highlightStyle.glowColor.alpha * 0.35f * boost * opacityFactor,
            )

        when (geometry) {
            // Ribbon: a filled band of varying half-width in one flat color. The glow is the same band
            // widened by half the glow width on each side.
            is EdgeGeometry.Ribbon -> {
                if (boost > 0f) {
                    val glowHalf = highlightStyle.glowWidth.toPx() * boost / 2f
                    fillRibbon(
                        ribbonScratch,
                        geometry.spine,
                        geometry.startHalfWidth + glowHalf,
                        geometry.endHalfWidth + glowHalf,
                        glowColor,
                    )
                }
                // Scale goes linearly from 1 at boost 0 to strokeBoost at boost 1: strokeBoost 1.5
                // at boost 0.5 gives 1.25.
                val strokeScale = 1f + (highlightStyle.strokeBoost - 1f) * boost
                fillRibbon(
                    ribbonScratch,
                    geometry.spine,
                    geometry.startHalfWidth * strokeScale,
                    geometry.endHalfWidth * strokeScale,
                    color,
                )
            }

            else -> {
                // The edge body: a stroked line, skipped for a label-as-edge. The arrowheads below draw regardless.
                if (edge.shape != SpatialEdgeShape.LabelAsEdge) {
                    // The glow and the front stroke draw this same path, so the glow lies exactly
                    // beneath the body.
                    val path = edgeStrokePath(ribbonScratch, geometry)
                    if (boost > 0f) {
                        // Adding the glow width to the base width makes the glow reach glowWidth ×
                        // boost / 2 past each side, matching the ribbon glow.
                        val glowWidthPx = highlightStyle.glowWidth.toPx() * boost
                        drawPath(
                            path,
                            color = glowColor,
                            style =
                                Stroke(
                                    width = baseWidthPx + glowWidthPx,
                                    cap = StrokeCap.Round,
                                    pathEffect = dashEffect,
                                ),
                        )
                    }
                    // Uses the same boost interpolation as the ribbon branch, applied to the
                    // weighted base width.
                    val strokePx = baseWidthPx * (1f + (highlightStyle.strokeBoost - 1f) * boost)
                    drawPath(
                        path,
                        color = color,
                        style =
                            Stroke(
                                width = strokePx,
                                cap = StrokeCap.Round,
                                pathEffect = dashEffect,
                            ),
                    )
                }
            }
        }

        // Arrowheads on the curve's end tangent (target side) and start tangent (source side).
        val arrowLength = baseWidthPx * 5f
        // Arrow size follows the base width, not the boosted width: a 3px edge gets 15px long,
        // 12px wide heads.
        val arrowWidth = baseWidthPx * 4f
        if (edge.arrowToTarget) {
            // Arrowheads use the faded edge color and are drawn even for a label-as-edge with no
            // body.
            val (tip, dir) = geometry.endTangent()
            drawArrow(ribbonScratch, tip, dir, arrowLength, arrowWidth, color)
        }
        if (edge.arrowToSource) {
            // The source-side arrow sits on the start tangent, mirroring the target side.
            val (tip, dir) = geometry.startTangent()
            drawArrow(ribbonScratch, tip, dir, arrowLength, arrowWidth, color)
        }
    }
}

/**
 * True when [edge]'s routed bounds (or, without them, the segment between its endpoint positions) are visible in
 * [region] expanded by [marginPx]. False when an endpoint has no position.
 */
fun edgePassesCull(
    edge: SpatialEdge,
    state: SpatialCanvasState,
    plan: SpatialRoutingPlan,
    region: Rect,
    marginPx: Float,
): Boolean {
    // Routed bounds from the plan take precedence, covering the whole routed path rather than only
    // the straight span between endpoints.
    val box = plan.bounds[edge.id]
    return if (box != null) {
        SpatialEdgeCulling.isBoxVisible(box, region, marginPx)
    } else {
        // An edge with an unpositioned endpoint counts as not visible, so drawEdges skips it.
        val from = state.positions[edge.from] ?: return false
        val to = state.positions[edge.to] ?: return false
        SpatialEdgeCulling.isEdgeVisible(from, to, region, marginPx)
    }
}
