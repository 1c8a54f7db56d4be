/*
 * Draws the edges of a spatial canvas and reports right-button presses on it. drawEdges first
 * works out the visible space rect and a margin, then tests each edge with edgePassesCull. It
 * resolves each surviving edge's geometry, then paints an optional highlight glow, the body (a
 * filled ribbon or a stroked path) and any arrowheads in the edge's faded color. One scratch Path
 * is handed to every fill, stroke-path and arrow helper across the whole loop.
 * SpatialConnectThread fills its parent and delegates its drawing to drawConnectThread.
 */
package io.github.telsaza.spatial

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.GraphicsLayerScope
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
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import io.github.telsaza.spatial.geometry.SpatialEdgeCulling
import io.github.telsaza.spatial.geometry.SpatialGeometry
import io.github.telsaza.spatial.geometry.SpatialRoutingPlan
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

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
internal fun SpatialConnectThread(
    state: SpatialCanvasState,
    from: SpatialId,
    stroke: SpatialStroke,
    pointerSpace: State<Offset?>,
) {
    Box(
        Modifier.fillMaxSize().drawBehind {
            drawConnectThread(state, from, stroke, pointerSpace)
        },
    )
}

/**
 * Built once and shared by every dashed edge, giving 18px dashes with 14px gaps.
 */
private val EDGE_DASH_EFFECT: PathEffect = PathEffect.dashPathEffect(floatArrayOf(18f, 14f))

/** Draws [edges] with emphasis alpha, highlight glow, dashes and arrowheads, skipping edges outside the visible viewport. */
internal fun DrawScope.drawEdges(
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
            SpatialGeometry.visibleSpaceRect(vpSize.width.toFloat(), vpSize.height.toFloat(), vp.scale, vp.offset)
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
            ) + EDGE_DRAW_CULL_SLACK_PX
        }

    // A single Path is reused for every edge's ribbon, stroke path and arrows instead of
    // allocating one per edge.
    val scratchPath = Path()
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
        val boost = highlightBoosts[edge.id] ?: 0f
        // The larger of the two wins: presence 0.2 with highlight 0.8 draws at 0.8, so a faded
        // edge that is highlighted shows again.
        val opacityFactor = maxOf(presence, boost)
        // All three factors multiply: color alpha 1, stroke alpha 0.5 and opacity 0.8 give alpha
        // 0.4.
        val color =
            edge.stroke.color.copy(alpha = edge.stroke.color.alpha * edge.stroke.alpha * opacityFactor)
        val dashEffect: PathEffect? = if (edge.stroke.dashed) EDGE_DASH_EFFECT else null
        // Highlight the edge with a glow underlay + a slight stroke boost. The front stroke keeps its
        // resolved color (already scaled by emphasis alpha).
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
                        scratchPath,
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
                    scratchPath,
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
                    val path = edgeStrokePath(scratchPath, geometry)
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
            drawArrow(scratchPath, tip, dir, arrowLength, arrowWidth, color)
        }
        if (edge.arrowToSource) {
            // The source-side arrow sits on the start tangent, mirroring the target side.
            val (tip, dir) = geometry.startTangent()
            drawArrow(scratchPath, tip, dir, arrowLength, arrowWidth, color)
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

/*
 * Helpers behind the spatial canvas that draw the dashed connect thread, pick which edge labels
 * survive collision, style and size each label, and wire up each item host's disposal, semantics
 * and content. Label placement works in stages: it reads the current frame and label anchors,
 * ranks the edges, caps how many are considered, builds rotated candidate bounds and hands them to
 * placeLabels. The label layer and content helpers then draw the surviving labels, adding rotation
 * only in the graphics layer. Item host disposal reports removed ids back to the canvas state.
 */

/** Dash pattern for the connect-mode placement thread, shared by every draw pass. */
private val CONNECT_THREAD_DASH_EFFECT: PathEffect = PathEffect.dashPathEffect(floatArrayOf(16f, 10f), 0f)

/**
 * Draw the dashed connect thread from [from]'s position to the pointer in canvas space.
 *
 * The pointer position is read in the draw phase through a [androidx.compose.runtime.State], so per-move updates
 * invalidate only this draw pass. When [from] is not a positioned item yet, or there is no pointer, there is
 * nothing to draw.
 */
private fun DrawScope.drawConnectThread(
    state: SpatialCanvasState,
    from: SpatialId,
    stroke: SpatialStroke,
    pointerSpace: State<Offset?>,
) {
    // An item with no recorded position yet returns early, so the thread appears only once its
    // source has been placed.
    val start = state.positions[from] ?: return
    val end = pointerSpace.value ?: return
    // The colour's own alpha is multiplied by the stroke alpha, so a colour at 0.8 with stroke
    // alpha 0.5 draws at 0.4.
    drawLine(
        color = stroke.color.copy(alpha = stroke.color.alpha * stroke.alpha),
        start = start,
        end = end,
        strokeWidth = stroke.width.toPx(),
        cap = StrokeCap.Round,
        pathEffect = CONNECT_THREAD_DASH_EFFECT,
    )
}

/**
 * The priority placer.
 *
 * Reads the current frame and anchors, consults the drawn size cache, and returns the ids of the labels that
 * survive collision, at most the style's budget of them. Only edges with an anchor are considered, and only up to
 * four times the style's budget.
 */
internal fun labelPlacement(
    frameState: State<SpatialLabelFrame>,
    anchorsState: State<Map<SpatialId, LabelAnchor>>,
    drawnSizes: SnapshotStateMap<SpatialId, IntSize>,
    edges: List<SpatialEdge>,
    labelStyle: SpatialEdgeLabelStyle,
    state: SpatialCanvasState,
    collisionPaddingPx: Float,
    emphasisedEdges: Set<SpatialId>,
    nominalHeightPx: Float,
): Set<SpatialId> {
    val frame = frameState.value
    val anchors = anchorsState.value
    // With no anchors, no edge can pass the filter below, so this returns before sorting anything.
    if (anchors.isEmpty()) return emptySet()

    // Emphasised first, then by priority; ties break by edge id.
    val ordered =
        edges.filter { anchors.containsKey(it.id) }
            .sortedWith(
                compareByDescending<SpatialEdge> { emphasisedEdges.contains(it.id) }
                    .thenByDescending { labelStyle.priority(it) }
                    .thenBy { it.id.value })

    // The budget depends on the frame's bucket scale inside the viewport's scale range, so zooming
    // changes how many labels can be considered.
    val budget =
        labelStyle.budget.resolve(frame.bucketScale, state.viewport.minScale, state.viewport.maxScale)
    // Guard the multiplication against overflow.
    val cap = if (budget >= Int.MAX_VALUE / 4) Int.MAX_VALUE else budget * 4
    // A budget of 10 gives a cap of 40; a negative budget gives a negative cap, which is clamped
    // to 0 so no labels are considered.
    val considered = ordered.take(cap.coerceAtLeast(0))

    // Candidates keep the sorted order, so the edges past the cap are those with the lowest rank.
    val candidates =
        considered.map { edge ->
            val anchor = anchors.getValue(edge.id)
            // Measured size if we have it; otherwise an estimate of three nominal heights wide, capped at the
            // anchor's max width. Both are unrotated sizes the bounds rotate.
            val drawn = drawnSizes[edge.id]
            // With nominalHeightPx 20 and no measured size, the estimate is 60 by 20; if the
            // anchor's maxWidthPx is 50, it becomes 50 by 20.
            val size =
                if (drawn != null) {
                    Size(drawn.width.toFloat(), drawn.height.toFloat())
                } else {
                    Size((nominalHeightPx * NOMINAL_LABEL_ASPECT).coerceAtMost(anchor.maxWidthPx), nominalHeightPx)
                }
            // Negative style priorities are raised to 0, and emphasis adds 1e6, so an emphasised
            // edge with priority 3 scores 1000003 and outranks any plain edge below that value.
            val priority =
                labelStyle.priority(edge).coerceAtLeast(0f) +
                    (if (emphasisedEdges.contains(edge.id)) EMPHASIS_PRIORITY_BOOST else 0f)
            SpatialLabelCandidate(
                id = edge.id,
                anchor = anchor.center,
                size = spatialRotatedBounds(size, anchor.degrees),
                priority = priority,
            )
        }

    // Placement is checked against the frame's rect, with collisionPaddingPx kept between labels.
    val placed = placeLabels(candidates, frame.rect, collisionPaddingPx)
    // Of the survivors, at most the budget is shown, best ranked first.
    return considered.map { it.id }.filter { it in placed }.take(budget).toSet()
}

/**
 * Graphics layer for one label: the fade alpha times the emphasis alpha, rotated to the anchor's angle.
 */
internal fun applyLabelGraphicsLayer(
    fadeAlpha: MutableState<Float>,
    labelEmphasisAlpha: Float,
    anchor: LabelAnchor?,
    scope: GraphicsLayerScope,
) {
    // A label halfway through its fade (0.5) with emphasis alpha 0.6 draws at 0.3.
    scope.alpha = fadeAlpha.value * labelEmphasisAlpha
    // Without an anchor the label stays unrotated.
    scope.rotationZ = anchor?.degrees ?: 0f
}

/**
 * Render the label content for one edge.
 *
 * Width-constrained to [maxWidthPx] device pixels (converted to dp via the canvas [density]). Rotation is not
 * applied here.
 */
@Composable
internal fun EdgeLabelContent(
    label: @Composable SpatialEdgeLabelScope.() -> Unit,
    edge: SpatialEdge,
    density: Density,
    maxWidthPx: Float,
) {
    // maxWidthPx is in device pixels, so at density 2 a 300 px limit becomes a 150 dp maxWidth in
    // the label scope.
    SpatialEdgeLabelScope(edge = edge, maxWidth = with(density) { maxWidthPx.toDp() }).label()
}

/** Dispose handler of one item host. */
private fun DisposableEffectScope.itemHostDisposal(
    state: SpatialCanvasState,
    id: SpatialId,
): DisposableEffectResult =
    onDispose {
        // The state is told the item with this id has left composition whenever the host is
        // disposed.
        state.releaseDrag(id)
    }

/** Semantics of one item host: its content description. */
private fun SemanticsPropertyReceiver.itemHostSemantics(semanticsDescription: String) {
    // Accessibility services read this description for the item host.
    contentDescription = semanticsDescription
}

/** Content of one item host. */
@Composable
private fun ItemHostContent(content: @Composable () -> Unit) {
    content()
}

/*
 * Links dynamic call sites and constants by invoking bootstrap method handles, and keeps each
 * outcome in one of three shared slots. keep stores a value or a linkage error once per slot, and
 * get then returns that value or rethrows that error on every use. site and constant wrap any
 * non-Error failure in BootstrapMethodError.
 */

// Holds the outcome of linking one cell: the linked value or the error to rethrow on every use.
private class LinkageCell(
    val value: Any?,
    val error: LinkageError?
) {
    /**
     * The stored error is thrown each time, so a failed link fails the same way on every use.
     */
    fun get(): Any? {
        if (error != null) {
            throw error
        }
        return value
    }

    companion object {
        val cells = AtomicReferenceArray<LinkageCell>(3)

        // The first outcome stored for a cell wins; later ones are discarded.
        fun keep(cell: Int, value: Any?, error: LinkageError?): LinkageCell {
            // compareAndSet only fills an empty slot, and the read that follows makes every racing
            // caller return the cell that won.
            cells.compareAndSet(cell, null, LinkageCell(value, error))
            return cells.get(cell)
        }

        fun site(bootstrap: MethodHandle, vararg args: Any): Any {
            try {
                val site = bootstrap.invokeWithArguments(*args)
                if (site !is CallSite) {
                    throw ClassCastException()
                }
                // args[2] is the requested type, so a site whose target type differs is rejected.
                if (!site.target.type().equals(args[2])) {
                    throw WrongMethodTypeException()
                }
                return site
            } catch (error: Error) {
                throw error
            } catch (error: Throwable) {
                throw BootstrapMethodError(error)
            }
        }

        fun constant(bootstrap: MethodHandle, vararg args: Any): Any? {
            try {
                // The handle must take at least two arguments, with a lookup first.
                if (bootstrap.type().parameterCount() < 2 ||
                    bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java
                ) {
                    throw BootstrapMethodError()
                }
                // The identity handle for the class in args[2] converts the bootstrap result to
                // that class. A result that does not fit throws, and the throw is wrapped as
                // BootstrapMethodError.
                return MethodHandles.identity(args[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*args))
            } catch (error: Error) {
                throw error
            } catch (error: Throwable) {
                throw BootstrapMethodError(error)
            }
        }

        /**
         * Later checks override earlier ones, so a NoSuchMethodException becomes
         * NoSuchMethodError, and an unmatched type stays IncompatibleClassChangeError.
         */
        fun failure(error: ReflectiveOperationException): LinkageError {
            val existing = error.cause
            if (existing is LinkageError) {
                return existing
            }

            var linkage: LinkageError = IncompatibleClassChangeError(error.message)
            if (error is IllegalAccessException) {
                linkage = IllegalAccessError(error.message)
            }
            if (error is NoSuchMethodException) {
                linkage = NoSuchMethodError(error.message)
            }
            if (error is NoSuchFieldException) {
                linkage = NoSuchFieldError(error.message)
            }
            // The original cause is kept if there is one, else the reflective exception itself.
            linkage.initCause(existing ?: error)
            return linkage
        }

        // Rethrows any throwable unchanged; the return type only lets callers write `throw pass(e)`.
        @Suppress("UNCHECKED_CAST")
        fun <T : Throwable> pass(error: Throwable): RuntimeException = throw error as T
    }
}
