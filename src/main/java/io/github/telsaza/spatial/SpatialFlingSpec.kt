/*
 * Models the pan gesture's fling as a closed choice: Enabled carries a friction multiplier and a
 * release-velocity threshold, while None turns fling off, so a `when` over it needs no else
 * branch.
 */
package io.github.telsaza.spatial

import androidx.compose.runtime.Immutable

/**
 * How a drag-to-pan gesture continues and decays when the pointer is released with velocity.
 */
@Immutable
public sealed interface SpatialFlingSpec {

    /**
     * Enable fling with the given parameters.
     *
     * @property frictionMultiplier Multiplier applied to the decay coefficient.
     * @property velocityThreshold Minimum release velocity to trigger fling.
     */
    public data class Enabled(
        val frictionMultiplier: Float = 1.5f,
        val velocityThreshold: Float = 200f,
    ) : SpatialFlingSpec

    /** Disable fling. */
    public data object None : SpatialFlingSpec

    /**
     * Default holds an Enabled built from its parameter defaults, so it equals Enabled() with
     * multiplier 1.5 and threshold 200.
     */
    public companion object {
        /** Default: fling enabled with the default parameters. */
        public val Default: SpatialFlingSpec = Enabled()
    }
}
