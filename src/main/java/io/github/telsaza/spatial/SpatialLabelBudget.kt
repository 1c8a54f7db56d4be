/*
 * Turns the current zoom scale into a maximum label count. Callers pass the scale with the
 * viewport's zoom range. Each variant applies its own rule, and a negative result is raised to
 * zero.
 */
package io.github.telsaza.spatial

import androidx.compose.runtime.Immutable
import kotlin.math.roundToInt

/**
 * Controls how many labels may be rendered.
 */
@Immutable
public sealed interface SpatialLabelBudget {

    /** Maximum labels to render at [scale], given the viewport's [minScale]..[maxScale] range. */
    public fun resolve(scale: Float, minScale: Float, maxScale: Float): Int

    /** No cap. */
    public data object Unlimited : SpatialLabelBudget {
        override fun resolve(scale: Float, minScale: Float, maxScale: Float): Int = Int.MAX_VALUE
    }

    /** The same cap at every zoom level. */
    @Immutable
    public data class Fixed(public val max: Int) : SpatialLabelBudget {
        /**
         * A negative max yields 0, so no labels are shown rather than a negative count.
         */
        override fun resolve(scale: Float, minScale: Float, maxScale: Float): Int =
            max.coerceAtLeast(0)
    }

    /** Scales the cap with zoom: [atMinScale] at minimum zoom up to [atMaxScale] at maximum. */
    @Immutable
    public data class ScaledByZoom(
        public val atMinScale: Int = 0,
        public val atMaxScale: Int = 200,
    ) : SpatialLabelBudget {
        override fun resolve(scale: Float, minScale: Float, maxScale: Float): Int {
            val range = maxScale - minScale
            // An empty or inverted range would divide by zero or by a negative number, so the cap
            // at maximum zoom is used instead.
            if (maxScale <= minScale) return atMaxScale.coerceAtLeast(0)
            // Scales outside the range are clamped. For example, with min 1, max 3 and scale 2, t
            // is 0.5, so the defaults give 0 + 200 × 0.5 = 100.
            val t = ((scale - minScale) / range).coerceIn(0f, 1f)
            // Linear interpolation between the two caps
            return (atMinScale + (atMaxScale - atMinScale) * t)
                .roundToInt()
                .coerceAtLeast(0)
        }
    }
}
