/*
 * Computes offset bounds for each axis from the content bounds, scale, viewport and padding. It
 * then either hard-clamps an offset, damps a drag delta past the bounds, or pulls a coasting
 * overshoot back toward them by a resistance factor. Every entry point returns its input unchanged
 * when the content bounds are empty. The x and y axes are handled independently with the same
 * range.
 */
package io.github.telsaza.spatial

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntSize

/**
 * Pure, stateless viewport-clamped camera-offset math for panning.
 */
internal object SpatialBoundsMath {
    /** Clamp a (scale-zero-origin) camera offset to keep [contentBounds] within the viewport - no rubber band. */
    fun clampTarget(
        offset: Offset,
        scale: Float,
        viewportSize: IntSize,
        contentBounds: Rect,
        paddingPx: Float,
    ): Offset {
        if (contentBounds.isEmpty) return offset
        return Offset(
            x = clampAxis(offset.x, contentBounds.left, contentBounds.right, scale, viewportSize.width.toFloat(), paddingPx),
            y = clampAxis(offset.y, contentBounds.top, contentBounds.bottom, scale, viewportSize.height.toFloat(), paddingPx),
        )
    }

    /** Rubber-band a proposed per-frame panning delta - damped whenever the already-accumulated [current] target is past its own bound. */
    fun rubberBandDelta(
        current: Offset,
        delta: Offset,
        scale: Float,
        viewportSize: IntSize,
        contentBounds: Rect,
        paddingPx: Float,
        resistance: Float,
    ): Offset {
        if (contentBounds.isEmpty) return delta
        val (xLower, xUpper) = clampRange(contentBounds.left, contentBounds.right, scale, viewportSize.width.toFloat(), paddingPx)
        val (yLower, yUpper) = clampRange(contentBounds.top, contentBounds.bottom, scale, viewportSize.height.toFloat(), paddingPx)
        return Offset(
            x = resistAxis(current.x, delta.x, xLower, xUpper, resistance),
            y = resistAxis(current.y, delta.y, yLower, yUpper, resistance),
        )
    }

    /** Dampen a coasting/flick target that has already overshot a bound. */
    fun rubberBandCoast(
        value: Offset,
        scale: Float,
        viewportSize: IntSize,
        contentBounds: Rect,
        paddingPx: Float,
        resistance: Float,
    ): Offset {
        if (contentBounds.isEmpty) return value
        val (xLower, xUpper) = clampRange(contentBounds.left, contentBounds.right, scale, viewportSize.width.toFloat(), paddingPx)
        val (yLower, yUpper) = clampRange(contentBounds.top, contentBounds.bottom, scale, viewportSize.height.toFloat(), paddingPx)
        return Offset(
            x = dampAxis(value.x, xLower, xUpper, resistance),
            y = dampAxis(value.y, yLower, yUpper, resistance),
        )
    }

    private fun clampRange(contentMin: Float, contentMax: Float, scale: Float, viewportExtent: Float, paddingPx: Float): Pair<Float, Float> {
        // lower puts the content's far edge at paddingPx from the viewport start, and upper puts
        // its near edge at paddingPx from the end; for example, content 0..1000, scale 1, viewport
        // 500 and padding 0 give -1000..500.
        val lower = paddingPx - contentMax * scale
        val upper = viewportExtent - paddingPx - contentMin * scale
        return lower to upper
    }

    private fun clampAxis(offset: Float, contentMin: Float, contentMax: Float, scale: Float, viewportExtent: Float, paddingPx: Float): Float {
        val (lower, upper) = clampRange(contentMin, contentMax, scale, viewportExtent, paddingPx)
        // lower exceeds upper when twice the padding is wider than the viewport plus the scaled
        // content, and the midpoint then pins the offset.
        return if (lower > upper) (lower + upper) / 2f else offset.coerceIn(lower, upper)
    }

    private fun resistAxis(current: Float, delta: Float, lower: Float, upper: Float, resistance: Float): Float {
        // With no valid range, the drag passes through undamped.
        if (lower > upper) return delta
        return when {
            // Once already past a bound, only motion further outward is scaled, and moving back
            // inside goes at full speed.
            current < lower -> if (delta < 0f) delta * resistance else delta
            current > upper -> if (delta > 0f) delta * resistance else delta
            // When a bound is crossed this frame, the part inside is kept and only the overshoot
            // is scaled; for example, current 490, delta 20, upper 500 and resistance 0.3 give 10
            // + 3 = 13.
            current + delta > upper -> (upper - current) + ((current + delta) - upper) * resistance
            current + delta < lower -> (lower - current) + ((current + delta) - lower) * resistance
            else -> delta
        }
    }

    private fun dampAxis(raw: Float, lower: Float, upper: Float, resistance: Float): Float {
        // Matches clampAxis: an inverted range collapses to its midpoint.
        if (lower > upper) return (lower + upper) / 2f
        return when {
            // The overshoot beyond the bound is scaled by resistance; for example, raw 520, upper
            // 500 and resistance 0.3 give 506.
            raw < lower -> lower - (lower - raw) * resistance
            raw > upper -> upper + (raw - upper) * resistance
            else -> raw
        }
    }
}
