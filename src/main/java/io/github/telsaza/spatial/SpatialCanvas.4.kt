/*
 * Drawing helpers for a canvas of items and edges: they turn edge geometry into stroke paths or
 * filled ribbon outlines, draw a selection rectangle, measure the largest item, and animate
 * per-edge alpha for emphasis. Path helpers take a caller-owned Path and rewind it first, so one
 * Path can be reused across draws.
 */
package io.github.telsaza.spatial

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import io.github.telsaza.spatial.geometry.SpatialGeometry
import kotlin.math.max

/**
 * Traces only the centerline of each edge shape; a Ribbon contributes its spine here, while its
 * filled body comes from fillRibbon.
 */
private fun edgeStrokePath(path: Path, geometry: EdgeGeometry): Path {
    // Clears the previous contents so segments from an earlier edge are not drawn again.
    path.rewind()
    when (geometry) {
        is EdgeGeometry.Segments -> geometry.runs.forEach { run -> edgeStrokePathAddRun(path, run) }
        is EdgeGeometry.Polyline -> edgeStrokePathAddRun(path, geometry.points)
        is EdgeGeometry.Ribbon -> edgeStrokePathAddRun(path, geometry.spine)
        is EdgeGeometry.Quad -> {
            path.moveTo(geometry.start.x, geometry.start.y)
            path.quadraticTo(
                geometry.control.x,
                geometry.control.y,
                geometry.end.x,
                geometry.end.y,
            )
        }
    }
    // Returns the same Path instance that was passed in.
    return path
}

/**
 * Fills the closed outline of a ribbon around [spine], tapering from [startHalfWidth] to
 * [endHalfWidth]. Outlines with fewer than three points are skipped.
 */
private fun DrawScope.fillRibbon(
    path: Path,
    spine: List<Offset>,
    startHalfWidth: Float,
    endHalfWidth: Float,
    color: Color,
) {
    val outline = SpatialGeometry.ribbonOutline(spine, startHalfWidth, endHalfWidth)
    if (outline.size < 3) return
    path.rewind()
    val first = outline.first()
    path.moveTo(first.x, first.y)
    outline.drop(1).forEach { point -> path.lineTo(point.x, point.y) }
    path.close()
    drawPath(path, color)
}

/**
 * Returns half of the longer side of the largest measured item.
 */
public fun spatialMaxItemHalfExtent(state: SpatialCanvasState): Float {
    // With no measured sizes the result stays 0.
    var largest = 0f
    state.sizes.values.forEach { size ->
        val half = max(size.width, size.height) / 2f
        if (half > largest) largest = half
    }
    return largest
}

private fun DrawScope.drawMarquee(rect: Rect, style: SpatialMarqueeStyle) {
    drawRect(style.fill, rect.topLeft, rect.size)
    // The border is drawn after the fill so it sits on top; its width is converted from Dp using
    // the current density.
    drawRect(style.border, rect.topLeft, rect.size, style = Stroke(style.borderWidth.toPx()))
}

@Composable
private fun rememberEdgeEmphasisAlphas(
    edges: List<SpatialEdge>,
    emphasis: SpatialEmphasis?,
    spec: SpatialEmphasisSpec,
): Map<SpatialId, Float> {
    if (edges.isEmpty()) return emptyMap()
    val reducedMotion = LocalSpatialReducedMotion.current
    val emphasisMix by
        animateFloatAsState(
            targetValue = if (emphasis == null) 0f else 1f,
            animationSpec = spatialIndicationSpec(reducedMotion, spec.animationSpec),
            label = "spatialEdgeEmphasis",
        )
    // After emphasis clears, edges keep easing back until the animated mix reaches zero.
    if (emphasis == null && emphasisMix == 0f) return emptyMap()
    // While easing back, no edge is focused, so every edge moves from the dimmed alpha toward 1 as
    // the mix falls.
    val focused = emphasis?.edges ?: emptySet()
    return edges.associate { edge ->
        val target = if (edge.id in focused) 1f else spec.dimmedEdgeAlpha
        // With dimmedEdgeAlpha 0.3 and mix 0.5, an unfocused edge gets 1 + (0.3 - 1) * 0.5 = 0.65,
        // while a focused edge stays at 1.
        edge.id to 1f + (target - 1f) * emphasisMix
    }
}
