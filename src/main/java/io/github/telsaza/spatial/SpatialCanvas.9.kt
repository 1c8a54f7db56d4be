/*
 * Paints the canvas's background layers and wraps small reads and writes of the Compose state used
 * by its input, layout and semantics modifiers. The draw-behind pass paints, in order, a grid
 * limited to the visible area, an optional caller underlay, the edges, and finally the selection
 * marquee. Edge geometry helpers build either a quadratic curve whose control point depends on a
 * fan index, or a rounded polyline through detour waypoints taken from a routing plan. A
 * graphics-layer helper maps space coordinates to the screen by scaling around the top-left corner
 * and then translating by the viewport offset.
 */
package io.github.telsaza.spatial

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.IntSize
import io.github.telsaza.spatial.geometry.SpatialEdgeRouting
import io.github.telsaza.spatial.geometry.SpatialGeometry
import io.github.telsaza.spatial.geometry.SpatialRoutingPlan
import kotlin.math.ceil
import kotlin.math.floor

/** Dotted or lined grid over the visible space area; skipped when it would need too many cells. */
private fun DrawScope.drawSpatialGrid(grid: SpatialGrid, spacingPx: Float, state: SpatialCanvasState) {
    val viewport = state.viewport
    val s = viewport.scale
    val off = viewport.offset
    // The visible rectangle comes from the viewport size, scale and offset, so the grid covers
    // only what is on screen.
    val vp = SpatialGeometry.visibleSpaceRect(viewport.viewportSize.width, viewport.viewportSize.height, s, off)
    
    // Snapping the start down to a multiple of the spacing keeps grid points fixed in space while
    // panning. For example, left -35 with spacing 20 gives floor(-1.75) = -2, so the grid starts
    // at -40.
    val startX = floor(vp.left / spacingPx) * spacingPx
    val startY = floor(vp.top / spacingPx) * spacingPx
    
    // The two extra cells cover the partial cell left at each edge by snapping. For example, a
    // width of 100 with spacing 20 gives 5 + 2 = 7 columns.
    val colsCount = ceil((vp.right - vp.left) / spacingPx).toInt() + 2
    val rowsCount = ceil((vp.bottom - vp.top) / spacingPx).toInt() + 2
    val maxPoints = 20_000
    // Above the limit the grid is not drawn at all; there is no coarser fallback. For example, 150
    // columns by 150 rows is 22,500 points, so nothing is drawn.
    if (colsCount * rowsCount > maxPoints) return

    when (grid.style) {
        SpatialGrid.Style.Dots -> {
            val dotRadius = 1.5f
            for (xIdx in 0 until colsCount) {
                val px = startX + xIdx * spacingPx
                for (yIdx in 0 until rowsCount) {
                    val py = startY + yIdx * spacingPx
                    drawCircle(grid.color, dotRadius, Offset(px, py))
                }
            }
        }
        SpatialGrid.Style.Lines -> {
            for (xIdx in 0 until colsCount) {
                val px = startX + xIdx * spacingPx
                // Vertical lines run only between the visible top and bottom, not across the whole
                // space.
                drawLine(grid.color, Offset(px, vp.top), Offset(px, vp.bottom), strokeWidth = 1f)
            }
            for (yIdx in 0 until rowsCount) {
                val py = startY + yIdx * spacingPx
                drawLine(grid.color, Offset(vp.left, py), Offset(vp.right, py), strokeWidth = 1f)
            }
        }
    }
}

private fun emphasisOf(resolvedEmphasis: State<SpatialEmphasis?>): SpatialEmphasis? =
    resolvedEmphasis.value

private fun isSpaceHeld(spaceHeld: MutableState<Boolean>): Boolean =
    spaceHeld.value

private fun setSpaceHeld(spaceHeld: MutableState<Boolean>, value: Boolean) {
    spaceHeld.value = value
}

private fun isPointerPanActive(pointerPanActive: MutableState<Boolean>): Boolean =
    pointerPanActive.value

private fun setPointerPanActive(pointerPanActive: MutableState<Boolean>, value: Boolean) {
    pointerPanActive.value = value
}

private fun marqueeRectValue(marqueeRect: MutableState<Rect?>): Rect? =
    marqueeRect.value

private fun setMarqueeRect(marqueeRect: MutableState<Rect?>, value: Rect?) {
    marqueeRect.value = value
}

private fun composedItems(composed: State<List<ItemEntry>>): List<ItemEntry> =
    composed.value

private fun isCurrentlyHovered(hovered: State<Boolean>): Boolean =
    hovered.value

private fun isCurrentlyDragging(dragging: MutableState<Boolean>): Boolean =
    dragging.value

private fun setCurrentlyDragging(dragging: MutableState<Boolean>, value: Boolean) {
    dragging.value = value
}

/**
 * Starts a new subpath at the first point and joins the rest with straight segments. An empty list
 * leaves the path unchanged.
 */
private fun Path.addEdgeRun(points: List<Offset>) {
    if (points.isEmpty()) return
    moveTo(points.first().x, points.first().y)
    for (point in points.drop(1)) lineTo(point.x, point.y)
}

private fun readProgress(progress: State<Float>): Float =
    progress.value

private fun readBoost(boost: State<Float>): Float =
    boost.value

/**
 * Keeps only edges of the requested shape that already have resolved anchors, so edges without
 * anchors never reach the routing step.
 */
private fun spatialRoutingPlanLinksOf(
    edges: List<SpatialEdge>,
    anchors: HashMap<SpatialId, EdgeAnchors>,
    shape: SpatialEdgeShape
): List<SpatialEdgeRouting.Link> =
    edges
        .filter { it.shape == shape && anchors.containsKey(it.id) }
        .map { SpatialEdgeRouting.Link(it.id, it.from, it.to) }

// bulge and base default to the canvas-wide curve bulge and base bulge.
private fun edgeGeometryCurved(
    curveBulge: Float,
    baseBulge: Float,
    start: Offset,
    end: Offset,
    fanIndex: Int,
    bulge: Float = curveBulge,
    base: Float = baseBulge
): EdgeGeometry.Quad =
    EdgeGeometry.Quad(start, SpatialGeometry.curveControl(start, end, bulge, fanIndex, base), end)

/**
 * Returns null when the plan holds no waypoints for this edge. Otherwise the start and end anchors
 * are added around the waypoints so the polyline runs from anchor to anchor.
 */
private fun edgeGeometryDetour(
    plan: SpatialRoutingPlan,
    edge: SpatialEdge,
    start: Offset,
    end: Offset
): EdgeGeometry? {
    val waypoints = plan.detours[edge.id].orEmpty()
    if (waypoints.isEmpty()) return null
    val points = (listOf(start) + waypoints + listOf(end)).let { pts ->
        SpatialGeometry.roundedPolyline(pts, Float.MAX_VALUE, 4)
    }
    return EdgeGeometry.Polyline(points)
}

private fun edgeLabelTargetValue(target: State<Float>): Float =
    target.value

private fun hitTestableValue(hitTestable: State<Boolean>): Boolean =
    hitTestable.value

private fun placedIds(placed: State<Set<SpatialId>>): Set<SpatialId> =
    placed.value

private fun semanticsContentDescription(contentDescription: String, receiver: SemanticsPropertyReceiver) {
    receiver.contentDescription = contentDescription
}

private fun drawBehindStyleBackground(style: SpatialCanvasStyle, drawBehind: DrawScope) {
    // A background of Color.Unspecified means nothing is painted behind the content.
    if (style.background != Color.Unspecified) {
        drawBehind.drawRect(style.background)
    }
}

private fun onViewportSizeChangedTo(viewport: SpatialViewportState, size: IntSize) {
    viewport.onViewportSizeChanged(size)
}

private fun setViewportRootCoordinates(viewport: SpatialViewportState, coordinates: LayoutCoordinates) {
    viewport.setRootCoordinates(coordinates)
}

private fun applyViewportLayer(viewport: SpatialViewportState, graphicsLayer: GraphicsLayerScope) {
    val s = viewport.scale
    graphicsLayer.apply {
        translationX = viewport.offset.x
        translationY = viewport.offset.y
        scaleX = s
        scaleY = s
        // With the origin at (0, 0), a space point p lands at p * scale + offset. For example, at
        // scale 2 and offset (10, 0), the point (5, 5) appears at (20, 10). Turning clip off keeps
        // children drawn when they extend past the layer bounds.
        transformOrigin = TransformOrigin(0f, 0f)
        clip = false
    }
}

private fun drawBehindContent(
    grid: SpatialGrid?,
    gridSpacingPx: Float,
    state: SpatialCanvasState,
    underlay: (DrawScope.(SpatialCanvasState) -> Unit)?,
    edges: List<SpatialEdge>,
    curveBulge: Float,
    edgeHighlightBoosts: Map<SpatialId, Float>,
    style: SpatialCanvasStyle,
    fanIndexByEdge: Map<SpatialId, Int>,
    edgePortsState: State<Map<SpatialId, EdgeAnchors>>,
    edgeEmphasisAlphas: Map<SpatialId, Float>,
    maxFanIndex: Int,
    edgeRouting: SpatialEdgeRoutingSpec,
    routingPlanState: State<SpatialRoutingPlan>,
    marqueeRect: MutableState<Rect?>,
    drawBehind: DrawScope
) {
    // A non-positive spacing skips the grid, which also keeps the divisions by spacingPx inside
    // drawSpatialGrid from dividing by zero.
    if (grid != null && gridSpacingPx > 0f) drawBehind.drawSpatialGrid(grid, gridSpacingPx, state)
    if (underlay != null) drawBehind.underlay(state)
    // The port and routing-plan states are read here, during drawing, so changes to either one
    // lead Compose to redraw this layer.
    drawBehind.drawEdges(
        edges,
        state,
        curveBulge,
        edgeHighlightBoosts,
        style.edgeHighlight,
        fanIndexByEdge,
        edgePortsState.value,
        style.curveBaseBulge,
        edgeEmphasisAlphas,
        maxFanIndex,
        edgeRouting,
        routingPlanState.value
    )
    // The marquee is drawn after the edges, so it appears above them.
    val marquee = marqueeRectValue(marqueeRect)
    if (marquee != null) drawBehind.drawMarquee(marquee, style.marqueeStyle)
}
