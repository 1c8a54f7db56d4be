package io.github.telsaza.spatial

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Immutable

/**
 * Camera motion configuration.
 *
 * Per-call animation specs still override; a `null` per-call spec falls
 * back to these values.
 *
 * [flightSpec] doubles as the **type carrier** for one-shot camera
 * motion: a `SnapSpec` makes the motion jump instantly, anything else
 * flies with it. [fling] is the inertia decay; see [SpatialFlingSpec].
 *
 * [reducedMotion] forces instant camera motion when no per-call spec is
 * given, and zeroes the fling, while explicit per-call animation specs
 * still override.
 */
@Immutable
data class SpatialCameraSpec(
    val flightSpec: AnimationSpec<Float> = tween(300),
    val fling: SpatialFlingSpec = SpatialFlingSpec.Default,
    val boundsPolicy: SpatialBoundsPolicy = SpatialBoundsPolicy.Unbounded,
    val reducedMotion: Boolean = false,
) {
    /** The fling actually applied: [fling], or none under reduced motion. */
    internal val effectiveFling: SpatialFlingSpec
        get() = if (reducedMotion) SpatialFlingSpec.None else fling
}
