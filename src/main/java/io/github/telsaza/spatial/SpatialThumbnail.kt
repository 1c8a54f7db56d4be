/*
 * Draws a small fixed-size map of item positions: a fit region is scaled into the canvas, each
 * member becomes a dot, and an optional camera rectangle and tap-to-jump are added.
 * thumbnailContentRect widens the region, and minimapTransform turns it into a scale and offset.
 * Dots map forward with layoutPos * scale + offset, while taps run the same fit in reverse.
 * thumbnailStride chooses which members are drawn, so a dot cap still samples the whole list.
 * Positions and viewport values are read from the state on every draw and tap, so nothing is
 * cached between them.
 */
package io.github.telsaza.spatial

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntSize

/**
 * A tiny read-only **thumbnail map** that projects a chosen set of items into
 * any fixed-size box.
 *
 * The content fit is the same as the [SpatialMinimap]'s: the
 * [contentBounds] (or the layout bounds) are fit aspect-preserved into the
 * canvas with [padding]. Unlike the minimap there is **no camera model** —
 * nothing moves around, nothing is culled, and the current camera is only
 * outlined when one has actually been set (a viewport that has never captured
 * the canvas reports a zero size, which has no meaning in a thumbnail and is
 * skipped).
 *
 * [maxDots] **strides** the member list, so the drawn dots are an even sample
 * across the whole member set.
 *
 * @param ids which members to draw as dots; `null` = every member in the layout.
 * @param contentBounds fit this region instead of the measured
 *   [SpatialViewportState.contentBounds] (pass `null` to fit the measurement).
 * @param minSpan minimum fit extent in layout px: smaller content is grown from
 *   its center first, so a tiny group draws a framed blueprint instead of
 *   filling the whole thumbnail.
 * @param maxDots cap on drawn dots via stride sampling.
 * @param emphasis per-item color override (e.g. match-outcome tints); items
 *   without an override use [dotColor], emphasized dots use [emphasisRadius].
 * @param onJumpTo tap-to-jump: the tap position is inverse-mapped through the
 *   same fit and handed over as a **layout** point; null = taps are ignored.
 */
@Composable
fun SpatialThumbnail(
    state: SpatialCanvasState,
    modifier: Modifier = Modifier,
    ids: Set<SpatialId>? = null,
    contentBounds: Rect? = null,
    minSpan: Float = 0f,
    maxDots: Int = Int.MAX_VALUE,
    padding: Float = 8f,
    background: Color = Color(0x14000000),
    dotColor: Color = Color(0x66000000),
    dotRadius: Float = 2.5f,
    emphasis: ((SpatialId) -> Color?)? = null,
    emphasisRadius: Float = 4f,
    viewportColor: Color? = Color(0x99000000),
    onJumpTo: ((Offset) -> Unit)? = null,
) {
    val viewport = state.viewport

    Canvas(
        modifier = modifier.pointerInput(state, onJumpTo, contentBounds, minSpan, padding) {
            // With no callback, no tap detector is installed.
            if (onJumpTo == null) return@pointerInput
            detectTapGestures { tap ->
                val content = thumbnailContentRect(
                    contentBounds ?: viewport.contentBounds,
                    minSpan,
                )
                // The fit is rebuilt from the pointer area's current size with the same inputs as
                // the draw pass, so a tap maps back to the layout point a dot at that spot was
                // drawn from.
                val (scale, offset) = minimapTransform(
                    content,
                    Size(size.width.toFloat(), size.height.toFloat()),
                    padding,
                )
                // This is the inverse of the dot mapping: with scale 0.5 and offset (8, 8), a tap
                // at (58, 108) yields layout point (100, 200).
                onJumpTo((tap - offset) / scale)
            }
        },
    ) {
        drawRect(background)

        val content = thumbnailContentRect(
            contentBounds ?: viewport.contentBounds,
            minSpan,
        )
        // A fit region with no width or height leaves only the background.
        if (content.width <= 0f || content.height <= 0f) return@Canvas

        val (scale, offset) = minimapTransform(content, size, padding)

        // Requested ids without a known position are dropped; a null set draws every positioned
        // item.
        val drawn =
            ids?.mapNotNull { id -> state.positions[id]?.let { id to it } }
                ?: state.positions.map { it.key to it.value }

        // Emphasized dots are collected first and drawn after the plain ones so
        // tints always read on top of the neutral crowd.
        var emphasized: MutableList<Pair<Offset, Color>>? = null
        // For example, 10 items with maxDots 3 give stride 4, so indices 0, 4 and 8 are drawn; the
        // count may fall below the cap but never exceeds it.
        val stride = thumbnailStride(drawn.size, maxDots)
        var index = 0
        while (index < drawn.size) {
            val (id, layoutPos) = drawn[index]
            val center = layoutPos * scale + offset
            // The emphasis lambda is called only for sampled items, so a tinted item skipped by
            // the stride is not drawn.
            val tint = emphasis?.invoke(id)
            if (tint == null) {
                drawCircle(color = dotColor, radius = dotRadius, center = center)
            } else {
                (emphasized ?: mutableListOf<Pair<Offset, Color>>().also {
                    emphasized = it
                })
                    .add(center to tint)
            }
            index += stride
        }
        emphasized?.forEach { (center, tint) ->
            drawCircle(color = tint, radius = emphasisRadius, center = center)
        }

        // Camera outline — only a viewport that genuinely captured the canvas
        // (non-zero viewport size) has a meaningful baseline.
        if (viewportColor != null && viewport.viewportSize != IntSize.Zero && viewport.scale > 0f) {
            // This maps the screen origin into layout space, and dividing the viewport size by the
            // scale gives the visible layout extent: 800x600 px at scale 2 covers 400x300.
            val layoutPos = (Offset.Zero - viewport.offset) / viewport.scale
            val visibleSize = Size(
                viewport.viewportSize.width / viewport.scale,
                viewport.viewportSize.height / viewport.scale,
            )
            // When fitting an explicit region, a camera entirely outside it is
            // not outlined.
            val inTarget =
                contentBounds == null || Rect(layoutPos, visibleSize).overlaps(contentBounds)
            // Without an explicit region, the camera is outlined even when it lies outside the
            // measured content.
            if (inTarget) {
                drawRect(
                    color = viewportColor,
                    topLeft = layoutPos * scale + offset,
                    size = Size(visibleSize.width * scale, visibleSize.height * scale),
                    style = Stroke(width = 1.5f),
                )
            }
        }
    }
}

/**
 * The region a thumbnail actually fits: [bounds] grown from its center just
 * enough that neither span is below [minSpan]. Non-positive or non-finite
 * [minSpan] is a no-op (`0f` is the default).
 */
fun thumbnailContentRect(bounds: Rect, minSpan: Float): Rect {
    // NaN fails isFinite, so it also returns the bounds unchanged.
    if (!minSpan.isFinite() || minSpan <= 0f) return bounds
    // For example, bounds 20 wide and 100 tall with minSpan 60 give growX 20 and growY 0, so the
    // result is 60x100 around the same center; a span already over minSpan is never shrunk.
    val growX = ((minSpan - bounds.width) / 2f).coerceAtLeast(0f)
    val growY = ((minSpan - bounds.height) / 2f).coerceAtLeast(0f)
    // When neither span needs growing, the same instance is returned.
    if (growX == 0f && growY == 0f) return bounds
    return Rect(
        left = bounds.left - growX,
        top = bounds.top - growY,
        right = bounds.right + growX,
        bottom = bounds.bottom + growY,
    )
}

/**
 * Draw-stride that keeps a thumbnail to roughly [maxDots] dots over [count]
 * items. Always `>= 1` (a non-positive cap means no cap). Unlike "draw the
 * first N", stride sampling stays spread across the whole member set.
 */
fun thumbnailStride(count: Int, maxDots: Int): Int =
    if (maxDots <= 0 || count <= maxDots) 1 else 1 + (count - 1) / maxDots
