/*
 * Floats the labels of edges near a focus point in two screen-space columns beside it, each joined
 * to its anchor by a leader line. The composable picks the revealed edges in a derived state and
 * composes one label per edge. Its measure policy then measures those labels, turns their world
 * anchors into screen candidates and hands them to layoutExcentricLabels. That function keeps the
 * in-radius candidates, splits them by side, stacks each column, fits it into the viewport and
 * pushes apart overlapping labels. The placements it returns go into a shared state, which the
 * draw modifier reads to draw the lens and the leader lines behind the labels.
 */
package io.github.telsaza.spatial

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

// Lower bound for the width of a label column.
private val SpatialExcentricMinColumnWidth = 72.dp

/**
 * Places the candidates whose anchors lie within [radiusPx] of [focus] in two columns beside the
 * focus point: anchors left of the focus go to the left column, the rest to the right one. When
 * more than [maxLabels] candidates are in radius, the nearest ones are kept (ties by id). Each
 * column is centred vertically on the focus, clamped to [viewport] and finally separated so that
 * no two labels overlap.
 */
public fun layoutExcentricLabels(
    focus: Offset,
    radiusPx: Float,
    candidates: List<SpatialLabelCandidate>,
    viewport: Rect,
    gapPx: Float,
    columnOffsetPx: Float,
    maxLabels: Int,
): List<SpatialExcentricPlacement> {
    // A negative radius, an empty candidate list or a cap of zero or less yields no placements
    // rather than an error.
    if (candidates.isEmpty() || maxLabels <= 0 || radiusPx < 0f) return emptyList()
    val gap = gapPx.coerceAtLeast(0f)
    val columnOffset = columnOffsetPx.coerceAtLeast(0f)
    // Comparing squared distances avoids a square root, and an anchor exactly on the radius still
    // counts as inside because the test is <=.
    val radiusSquared = radiusPx * radiusPx

    val inRadius = candidates.filter { (it.anchor - focus).getDistanceSquared() <= radiusSquared }
    if (inRadius.isEmpty()) return emptyList()

    // Sorting happens only when the cap is exceeded. For example, with maxLabels 2 and squared
    // distances b=9, c=1, a=1, the order is a, c, b, so a and c are kept.
    val selected =
        if (inRadius.size <= maxLabels) inRadius
        else inRadius
            .sortedWith(
                compareBy<SpatialLabelCandidate> { (it.anchor - focus).getDistanceSquared() }
                    .thenBy { it.id.value },
            )
            .take(maxLabels)

    // Ordering each column by anchor y, then id, makes the labels run top to bottom in the same
    // order as their anchors.
    val byAnchorY = compareBy<SpatialLabelCandidate>({ it.anchor.y }, { it.id.value })
    // An anchor exactly level with focus.x goes to the right column, since the right filter uses
    // >=.
    val leftColumn = selected.filter { it.anchor.x < focus.x }.sortedWith(byAnchorY)
    val rightColumn = selected.filter { it.anchor.x >= focus.x }.sortedWith(byAnchorY)

    // Left-column placements come first and right-column ones after, and the subList split at
    // leftColumn.size below depends on that order.
    val placed = ArrayList<SpatialExcentricPlacement>(selected.size)
    placed += stackColumn(leftColumn, focus, viewport, gap, columnOffset, onLeft = true)
    placed += stackColumn(rightColumn, focus, viewport, gap, columnOffset, onLeft = false)

    // Each column is fitted on its own, so one column running off the viewport does not shift the
    // other.
    val fittedColumns = shiftIntoViewport(placed.subList(0, leftColumn.size), viewport) +
        shiftIntoViewport(placed.subList(leftColumn.size, placed.size), viewport)
    // Pushing labels apart can move some past the bottom edge, so the whole set is fitted to the
    // viewport once more at the end.
    return shiftIntoViewport(separateOverlaps(fittedColumns, gap), viewport)
}

// Stacks a column of labels top to bottom, centred vertically on the focus.
private fun stackColumn(
    column: List<SpatialLabelCandidate>,
    focus: Offset,
    viewport: Rect,
    gap: Float,
    columnOffset: Float,
    onLeft: Boolean,
): List<SpatialExcentricPlacement> {
    if (column.isEmpty()) return emptyList()
    // The column height is the sum of the label heights plus one gap between each pair. For
    // example, heights 20 and 30 with gap 10 give 60, so with focus.y 100 the tops are 70 and 100.
    var total = 0f
    column.forEach { total += it.size.height }
    total += gap * (column.size - 1)
    var cursor = focus.y - total / 2f
    return column.map { candidate ->
        val width = candidate.size.width
        // The right edge of a left-column label sits columnOffset left of the focus, and the left
        // edge of a right-column label sits columnOffset right of it.
        val wanted = if (onLeft) focus.x - columnOffset - width else focus.x + columnOffset
        val top = cursor
        // The cursor moves on only after the current top has been taken, so each label starts
        // where the previous one ended plus the gap.
        cursor += candidate.size.height + gap
        SpatialExcentricPlacement(
            candidate.id,
            candidate.anchor,
            Offset(clampX(wanted, width, viewport), top),
            candidate.size,
        )
    }
}

/**
 * Clamps a label's left x so the label stays inside the viewport horizontally. With a viewport
 * from 0 to 100 and a label 30 wide, x = 90 becomes 70. A label wider than the viewport is pinned
 * to the left edge, and a viewport with no width leaves x unchanged.
 */
private fun clampX(x: Float, width: Float, viewport: Rect): Float {
    if (viewport.width <= 0f) return x
    val rightmost = viewport.right - width
    if (rightmost <= viewport.left) return viewport.left
    return x.coerceIn(viewport.left, rightmost)
}

// Moves the whole group vertically so it fits the viewport; a group taller than the viewport
// is aligned to its top.
private fun shiftIntoViewport(
    items: List<SpatialExcentricPlacement>,
    viewport: Rect,
): List<SpatialExcentricPlacement> {
    if (items.isEmpty() || viewport.height <= 0f) return items
    // Finds the group's vertical extent from its topmost label top to its lowest label bottom.
    var top = Float.MAX_VALUE
    var bottom = -Float.MAX_VALUE
    items.forEach { item ->
        if (item.labelTopLeft.y < top) top = item.labelTopLeft.y
        val itemBottom = item.labelTopLeft.y + item.size.height
        if (itemBottom > bottom) bottom = itemBottom
    }
    // The first branch wins for a group taller than the viewport. For example, with a viewport
    // from 0 to 100, a group spanning 50 to 180 is moved up by 50, so its top sits at 0 and its
    // bottom still overflows.
    val delta = when {
        bottom - top > viewport.height -> viewport.top - top
        top < viewport.top -> viewport.top - top
        bottom > viewport.bottom -> viewport.bottom - bottom
        else -> 0f
    }
    // When no move is needed, the same list instance is returned.
    if (delta == 0f) return items
    return items.map { item ->
        item.copy(labelTopLeft = Offset(item.labelTopLeft.x, item.labelTopLeft.y + delta))
    }
}

// Pushes labels down (in top order, ties by id) below any earlier label they overlap horizontally.
private fun separateOverlaps(
    items: List<SpatialExcentricPlacement>,
    gap: Float,
): List<SpatialExcentricPlacement> {
    if (items.size < 2) return items
    // The visiting order is fixed once, from the tops as they were passed in, and each label is
    // checked against every label before it in that order. That makes the pass quadratic in the
    // number of labels.
    val order = items.indices.sortedWith(compareBy({ items[it].labelTopLeft.y }, { items[it].id.value }))
    // The tops are updated in place, so a later label is compared with the already pushed tops of
    // earlier labels.
    val tops = FloatArray(items.size) { items[it].labelTopLeft.y }
    for (positionOfI in order.indices) {
        val i = order[positionOfI]
        for (positionOfJ in 0 until positionOfI) {
            val j = order[positionOfJ]
            if (overlapsHorizontally(items[i], items[j], gap)) {
                // For example, an earlier label at top 70 with height 20 and gap 10 forces an
                // overlapping later label down to at least 100.
                val required = tops[j] + items[j].size.height + gap
                if (tops[i] < required) tops[i] = required
            }
        }
    }
    // Labels whose top did not change are returned as the same objects.
    return items.mapIndexed { index, item ->
        if (tops[index] == item.labelTopLeft.y) item
        else item.copy(labelTopLeft = Offset(item.labelTopLeft.x, tops[index]))
    }
}

/**
 * Two labels count as overlapping when their horizontal spans come closer than gap. Labels in
 * different columns that are further apart than the gap are never pushed.
 */
private fun overlapsHorizontally(
    a: SpatialExcentricPlacement,
    b: SpatialExcentricPlacement,
    gap: Float,
): Boolean =
    a.labelTopLeft.x < b.labelTopLeft.x + b.size.width + gap &&
        b.labelTopLeft.x < a.labelTopLeft.x + a.size.width + gap

/**
 * The point where a leader line meets its label: the middle of the label side that faces the
 * anchor.
 */
public fun spatialExcentricLeaderEnd(placement: SpatialExcentricPlacement): Offset {
    // The leader ends on the label's left edge when the anchor lies left of the label's centre,
    // and on its right edge otherwise. The end point is at the label's vertical middle.
    val centreX = placement.labelTopLeft.x + placement.size.width / 2f
    val x =
        if (placement.anchor.x < centreX) placement.labelTopLeft.x
        else placement.labelTopLeft.x + placement.size.width
    return Offset(x, placement.labelTopLeft.y + placement.size.height / 2f)
}

/**
 * Floats the labels of the edges near [focus] in two screen-space columns beside the focus point
 * (anchors left of the focus go to the left column, the rest to the right one), each joined to
 * its anchor by a leader line. The labels are not scaled with the camera.
 *
 * @param state the canvas state whose viewport supplies scale, offset and the clamp rect.
 * @param edges the edges whose labels may float.
 * @param anchorsState `edge id -> label anchor` in world space — see [LabelAnchor].
 * @param focus the focus point in screen space.
 * @param spec radius, spacing, label cap and look of the overlay.
 * @param label the label content per edge, receiving [SpatialEdgeLabelScope] with the maximum
 * column width.
 */
@Composable
public fun SpatialExcentricLabelsOverlay(
    state: SpatialCanvasState,
    edges: List<SpatialEdge>,
    anchorsState: State<Map<SpatialId, LabelAnchor>>,
    focus: Offset,
    spec: SpatialExcentricSpec,
    label: @Composable SpatialEdgeLabelScope.() -> Unit,
) {
    // Every dp value in spec is turned into pixels once per composition, because the layout and
    // drawing code below work in pixels.
    val density = LocalDensity.current
    val viewport = state.viewport
    val radiusPx = with(density) { spec.radius.toPx() }
    val gapPx = with(density) { spec.gap.toPx() }
    val columnOffsetPx = with(density) { spec.columnOffset.toPx() }
    val leaderWidthPx = with(density) { spec.leaderWidth.toPx() }
    val minColumnWidthPx = with(density) { SpatialExcentricMinColumnWidth.toPx() }
    val maxLabels = spec.maxLabels

    // Wrapping focus in an updated state lets the derived state, the draw block and the measure
    // policy read the latest focus without being rebuilt.
    val focusState = rememberUpdatedState(focus)

    // Edges whose anchors are within the radius on screen: nearest first (ties by id), capped at
    // maxLabels, then ordered by edge id.
    val revealedEdges by remember(state, anchorsState, edges, radiusPx, maxLabels, focusState) {
        // The list is recomputed when a snapshot state read inside changes, such as the anchor map
        // or the focus.
        derivedStateOf {
            val anchorMap = anchorsState.value
            if (anchorMap.isEmpty() || maxLabels <= 0) {
                emptyList()
            } else {
                val currentFocus = focusState.value
                val scale = viewport.scale
                val offset = viewport.offset
                val radiusSquared = radiusPx * radiusPx
                edges
                    .mapNotNull { edge ->
                        val anchor = anchorMap[edge.id] ?: return@mapNotNull null
                        // Converts the world anchor to screen space. For example, centre (10, 20)
                        // at scale 2 with offset (5, 5) gives (25, 45).
                        val screen = anchor.center * scale + offset
                        val distanceSquared = (screen - currentFocus).getDistanceSquared()
                        if (distanceSquared <= radiusSquared) edge to distanceSquared else null
                    }
                    .sortedWith(compareBy({ it.second }, { it.first.id.value }))
                    .take(maxLabels)
                    .map { it.first }
                    .sortedBy { it.id.value }
            }
        }
    }

    // Each column may take half the surface width minus the column offset, but never less than
    // 72dp. For example, a 1000px surface with a 24px offset gives 476px.
    val surfaceWidth = viewport.viewportSize.width.toFloat()
    val columnMaxWidthPx =
        if (surfaceWidth > 0f) (surfaceWidth / 2f - columnOffsetPx).coerceAtLeast(minColumnWidthPx)
        else minColumnWidthPx
    val columnMaxWidth = with(density) { columnMaxWidthPx.toDp() }
    // The measure block writes this state and drawBehind reads it, so new placements cause the
    // leader lines to be redrawn.
    val placements = remember { mutableStateOf<List<SpatialExcentricPlacement>>(emptyList()) }
    val lensStroke = remember(spec.lensStrokeWidth, density) {
        Stroke(width = with(density) { spec.lensStrokeWidth.toPx() })
    }

    // Filled by the layout's content lambda (runs before measure) and read by the measure block.
    var composedIds: List<SpatialId> = emptyList()

    val modifier = Modifier
        .fillMaxSize()
        .testTag(SpatialTestTags.excentricOverlay)
        .drawBehind {
            // The lens circle is centred on the current focus and uses the same radius as the
            // selection.
            val currentFocus = focusState.value
            if (spec.showLens) {
                drawCircle(spec.lensColor, radius = radiusPx, center = currentFocus, style = lensStroke)
            }
            // One leader line is drawn from each placed anchor to the facing side of its label.
            placements.value.forEach { placement ->
                drawLine(
                    color = spec.leaderColor,
                    start = placement.anchor,
                    end = spatialExcentricLeaderEnd(placement),
                    strokeWidth = leaderWidthPx,
                )
            }
        }

    val measurePolicy = MeasurePolicy { measurables, constraints ->
        val ids = composedIds
        val anchorMap = anchorsState.value
        val currentFocus = focusState.value
        val scale = viewport.scale
        val offset = viewport.offset

        // Only the width is bounded; the minimum size is zero and the height is unbounded.
        val columnConstraints = Constraints(maxWidth = columnMaxWidthPx.roundToInt().coerceAtLeast(0))
        val placeables = measurables.map { it.measure(columnConstraints) }

        val candidates = placeables.mapIndexedNotNull { index, placeable ->
            // Labels that measured to nothing are not floated.
            if (placeable.width == 0 && placeable.height == 0) return@mapIndexedNotNull null
            // Measurables and ids share indices because the content lambda emits exactly one Box
            // per id in composedIds, in the same order.
            val anchor = anchorMap[ids[index]] ?: return@mapIndexedNotNull null
            SpatialLabelCandidate(
                ids[index],
                anchor.center * scale + offset,
                Size(placeable.width.toFloat(), placeable.height.toFloat()),
                1f,
            )
        }

        // The viewport's visible rect is used for clamping when it has area, and otherwise the
        // rect falls back to the full layout bounds.
        val visible = viewport.visibleRect()
        val viewportRect =
            if (visible.width > 0f && visible.height > 0f) visible
            else Rect(0f, 0f, constraints.maxWidth.toFloat(), constraints.maxHeight.toFloat())

        // The radius and the cap are applied again here, with the focus read at measure time and
        // the real measured sizes.
        val newPlacements = layoutExcentricLabels(
            focus = currentFocus,
            radiusPx = radiusPx,
            candidates = candidates,
            viewport = viewportRect,
            gapPx = gapPx,
            columnOffsetPx = columnOffsetPx,
            maxLabels = maxLabels,
        )
        // The state is written only when the placements change, so an unchanged measure pass does
        // not trigger a redraw.
        if (placements.value != newPlacements) placements.value = newPlacements

        // The overlay always takes the full maximum size, matching its fillMaxSize modifier.
        layout(constraints.maxWidth, constraints.maxHeight) {
            if (newPlacements.isEmpty()) return@layout
            val byId = newPlacements.associateBy { it.id }
            placeables.forEachIndexed { index, placeable ->
                val placement = byId[ids[index]] ?: return@forEachIndexed
                placeable.place(
                    placement.labelTopLeft.x.roundToInt(),
                    placement.labelTopLeft.y.roundToInt(),
                )
            }
        }
    }

    Layout(
        content = {
            composedIds = revealedEdges.map { it.id }
            revealedEdges.forEach { edge ->
                key("excentric:" + edge.id.value) {
                    // Each label sits in its own Box whose test tag is built from the edge id. The
                    // surrounding key keeps the label's composition tied to its edge while the
                    // list changes.
                    Box(modifier = Modifier.testTag(SpatialTestTags.excentricLabel(edge.id)), contentAlignment = Alignment.TopStart) {
                        // Floating labels do not report world-space bounds.
                        CompositionLocalProvider(LocalSpatialLabelBounds provides SpatialLabelBoundsReporter.None) {
                            // The scope gives the label its edge and the maximum column width in
                            // dp, the same width used as the measuring constraint.
                            label(SpatialEdgeLabelScope(edge, columnMaxWidth))
                        }
                    }
                }
            }
        },
        modifier = modifier,
        measurePolicy = measurePolicy,
    )
}
