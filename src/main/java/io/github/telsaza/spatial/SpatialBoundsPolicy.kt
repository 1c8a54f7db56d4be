/*
 * Maps each bounds policy onto three phases of camera movement: a drag step, each coasting value
 * and the final settle target. Each extension switches on the policy and forwards to
 * SpatialBoundsMath with the policy's padding and, for RubberBand, its resistance. Unbounded
 * returns its input untouched in every phase. RubberBand damps drag and coast but clamps its
 * settle target exactly like ClampToContent, so overshoot allowed while moving is pulled back when
 * the camera settles.
 */
package io.github.telsaza.spatial

import androidx.compose.runtime.Immutable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntSize

/**
 * Decides how pan, coasting and settling are limited by [contentBounds].
 */
@Immutable
public sealed interface SpatialBoundsPolicy {
    /** No bounds are applied. Use for maps, overlays, and freeform layouts. */
    public data object Unbounded : SpatialBoundsPolicy

    /**
     * Pan past [contentBounds] padded by [paddingPx] is damped by [resistance];
     * the settle target is clamped back inside the padded bounds.
     */
    public data class RubberBand(
        val paddingPx: Float = 64f,
        val resistance: Float = 0.55f,
    ) : SpatialBoundsPolicy

    /** Pan, coasting and settling are clamped to [contentBounds] padded by [paddingPx]. */
    public data class ClampToContent(val paddingPx: Float = 64f) : SpatialBoundsPolicy
}

/**
 * Returns the offset after one drag delta; RubberBand adds only the damped delta from
 * rubberBandDelta to current, while ClampToContent adds the full delta first and clamps the sum.
 */
internal fun SpatialBoundsPolicy.resistPan(
    current: Offset,
    delta: Offset,
    scale: Float,
    viewportSize: IntSize,
    contentBounds: Rect,
): Offset = when (val policy = this) {
    // The delta is applied unchanged, e.g. current (10, 0) plus delta (5, 0) gives (15, 0).
    SpatialBoundsPolicy.Unbounded -> current + delta
    is SpatialBoundsPolicy.RubberBand -> current + SpatialBoundsMath.rubberBandDelta(
        current = current,
        delta = delta,
        scale = scale,
        viewportSize = viewportSize,
        contentBounds = contentBounds,
        paddingPx = policy.paddingPx,
        resistance = policy.resistance,
    )
    is SpatialBoundsPolicy.ClampToContent -> SpatialBoundsMath.clampTarget(
        offset = current + delta,
        scale = scale,
        viewportSize = viewportSize,
        contentBounds = contentBounds,
        paddingPx = policy.paddingPx,
    )
}

/**
 * Unlike resistPan, this receives an absolute coasting offset rather than a delta, so each policy
 * maps a position to a position.
 */
internal fun SpatialBoundsPolicy.duringCoast(
    value: Offset,
    scale: Float,
    viewportSize: IntSize,
    contentBounds: Rect,
): Offset = when (val policy = this) {
    // A coast with no bounds passes every value through, so a fling never stops at content edges.
    SpatialBoundsPolicy.Unbounded -> value
    is SpatialBoundsPolicy.RubberBand -> SpatialBoundsMath.rubberBandCoast(
        value = value,
        scale = scale,
        viewportSize = viewportSize,
        contentBounds = contentBounds,
        paddingPx = policy.paddingPx,
        resistance = policy.resistance,
    )
    is SpatialBoundsPolicy.ClampToContent -> SpatialBoundsMath.clampTarget(
        offset = value,
        scale = scale,
        viewportSize = viewportSize,
        contentBounds = contentBounds,
        paddingPx = policy.paddingPx,
    )
}

/**
 * Both bounded policies clamp the settle target the same way; the only difference is which
 * paddingPx reaches clampTarget.
 */
internal fun SpatialBoundsPolicy.settleTarget(
    offset: Offset,
    scale: Float,
    viewportSize: IntSize,
    contentBounds: Rect,
): Offset = when (val policy = this) {
    SpatialBoundsPolicy.Unbounded -> offset
    is SpatialBoundsPolicy.ClampToContent -> SpatialBoundsMath.clampTarget(
        offset = offset,
        scale = scale,
        viewportSize = viewportSize,
        contentBounds = contentBounds,
        paddingPx = policy.paddingPx,
    )
    is SpatialBoundsPolicy.RubberBand -> SpatialBoundsMath.clampTarget(
        offset = offset,
        scale = scale,
        viewportSize = viewportSize,
        contentBounds = contentBounds,
        paddingPx = policy.paddingPx,
    )
}
