/*
 * Helpers behind the spatial canvas that draw the dashed connect thread, pick which edge labels
 * survive collision, style and size each label, and wire up each item host's disposal, semantics
 * and content. Label placement works in stages: it reads the current frame and label anchors,
 * ranks the edges, caps how many are considered, builds rotated candidate bounds and hands them to
 * placeLabels. The label layer and content helpers then draw the surviving labels, adding rotation
 * only in the graphics layer. Item host disposal reports removed ids back to the canvas state.
 */
package io.github.telsaza.spatial

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize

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
 * survive collision. Only edges with an anchor are considered, and only up to four times the style's budget.
 */
private fun labelPlacement(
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
                    .thenByDescending { labelStyle.priority(it).toFloat() }
                    .thenBy { it.id })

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
                    Size((nominalHeightPx * 3f).coerceAtMost(anchor.maxWidthPx), nominalHeightPx)
                }
            // Negative style priorities are raised to 0, and emphasis adds 1e6, so an emphasised
            // edge with priority 3 scores 1000003 and outranks any plain edge below that value.
            val priority =
                labelStyle.priority(edge).toFloat().coerceAtLeast(0f) +
                    (if (emphasisedEdges.contains(edge.id)) 1e6f else 0f)
            SpatialLabelCandidate(
                id = edge.id,
                anchor = anchor.center,
                bounds = spatialRotatedBounds(size, anchor.degrees),
                priority = priority,
            )
        }

    // Placement is checked against the frame's rect, with collisionPaddingPx kept between labels.
    return placeLabels(candidates, frame.rect, collisionPaddingPx)
}

/**
 * Graphics layer for one label: the fade alpha times the emphasis alpha, rotated to the anchor's angle.
 */
private fun applyLabelGraphicsLayer(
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
private fun EdgeLabelContent(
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
        state.onItemDisposed(id)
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
