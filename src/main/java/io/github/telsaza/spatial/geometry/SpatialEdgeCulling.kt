/*
 * Makes cheap, conservative culling checks for a canvas. Each check takes an axis-aligned bounding
 * box, grows it by a margin that is never negative, and rejects it only when the box lies strictly
 * past one side of the region. strayAllowance works out a margin wide enough to cover curved
 * connections, and it fits as the margin for isEdgeVisible.
 */
package io.github.telsaza.spatial.geometry

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Conservative on-canvas visibility decisions for edges and boxes.
 *
 * An edge or box is kept whenever its bounding box, grown by a margin, could reach the region.
 */
object SpatialEdgeCulling {

    /**
     * Upper bound (px) on how far a rendered connection can stray from its two-endpoint chord:
     * the base bulge, plus the bulge scaled by the fan offset multiplier of [maxFanIndex], plus
     * [maxItemHalfExtentPx]. Negative fan indices and extents are treated as `0`.
     */
    fun strayAllowance(
        curveBulge: Float,
        curveBaseBulge: Float,
        maxFanIndex: Int,
        maxItemHalfExtentPx: Float,
    ): Float {
        // The fan index is clamped to zero before the lookup, and the absolute value is taken so
        // that a negative multiplier still widens the allowance.
        val fan = abs(SpatialGeometry.fanOffsetMultiplier(maxFanIndex.coerceAtLeast(0)))
        return abs(curveBaseBulge) + abs(curveBulge) * fan + maxItemHalfExtentPx.coerceAtLeast(0f)
    }

    /**
     * True when the segment's bounding box, grown by [marginPx], could touch [region].
     */
    fun isEdgeVisible(from: Offset, to: Offset, region: Rect, marginPx: Float): Boolean {
        // A negative margin counts as zero, so it can never shrink the box: a margin of -5 acts
        // like 0.
        val m = marginPx.coerceAtLeast(0f)
        if (min(from.x, to.x) - m > region.right) return false
        if (max(from.x, to.x) + m < region.left) return false
        if (min(from.y, to.y) - m > region.bottom) return false
        // Rejection uses strict comparisons, so an edge that just touches the region is kept. For
        // example, x spanning 0..10 with margin 2 and region.left 12 gives 12, which is not below
        // 12, so the edge is kept.
        return max(from.y, to.y) + m >= region.top
    }

    /** True when [box] (grown by [marginPx]) could touch [region]. */
    fun isBoxVisible(box: Rect, region: Rect, marginPx: Float): Boolean {
        // Uses the same clamping and touching-counts-as-visible rules as isEdgeVisible, applied to
        // the box's own sides.
        val m = marginPx.coerceAtLeast(0f)
        if (box.left - m > region.right) return false
        if (box.right + m < region.left) return false
        if (box.top - m > region.bottom) return false
        return box.bottom + m >= region.top
    }
}
