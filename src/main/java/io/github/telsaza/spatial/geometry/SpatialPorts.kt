/*
 * Places port anchors on an item's rectangle. Each port starts at the bearing from the item's
 * centre toward its target. The ports are sorted by that bearing, then either spaced evenly or
 * nudged apart in repeated relaxation passes. Each final bearing is then turned into a far point
 * and cast onto the boundary through SpatialGeometry.rectBoundaryPoint. loopBearing works on the
 * same normalised bearings to find the widest free arc for a loop.
 */
package io.github.telsaza.spatial.geometry

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import io.github.telsaza.spatial.SpatialId
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Distributes an item's outgoing ports around its perimeter.
 *
 * Each port is anchored on the item's rectangle in the direction toward its target, then the incident
 * anchors are spread so adjacent ports sit at least [minSeparation] radians apart, keeping their relative
 * angular order. [loopBearing] picks a free bearing for a loop lobe.
 */
object SpatialPorts {

    /**
     * One full turn in radians, used for normalising angles and for the gap that wraps from the
     * last port back to the first.
     */
    const val Tau: Float = 6.2831855f

    /** Default minimum angular separation (radians) between adjacent ports on one item. */
    const val DefaultMinSeparation: Float = 0.25f
    /** Cap on how far (radians) a port may rotate off its natural bearing during spreading. */
    const val MaxDrift: Float = 0.6f
    /**
     * Number of relaxation passes. Each pass pushes neighbours apart and then clamps their drift.
     */
    const val RelaxIterations: Int = 8

    /** Default loop bearing (7π/4) used when no port bearing is occupied. */
    const val DefaultLoopBearing: Float = 5.4977875f

    /** One outgoing port on an item: the connection [edge] and the world point [toward] it points at. */
    data class PortRequest(val edge: SpatialId, val toward: Offset)

    /**
     * Evenly distributes [incident] port anchors on [item], enforcing adjacent separation of at least
     * [minSeparation] radians. Returns one anchor per requested [edge].
     */
    fun distribute(
        item: Rect,
        incident: List<PortRequest>,
        minSeparation: Float,
    ): Map<SpatialId, Offset> {
        if (incident.isEmpty()) return emptyMap()
        val centre = item.center
        val out = HashMap<SpatialId, Offset>(incident.size)
        /**
         * One port, or a separation of zero or less, needs no spreading, so each anchor just
         * points at its target.
         */
        if (incident.size == 1 || minSeparation <= 0f) {
            // Single port (or no separation requested): ray-anchor straight toward its target.
            for (p in incident) out[p.edge] = SpatialGeometry.rectBoundaryPoint(item, centre, p.toward)
            return out
        }

        // Sort ports by their natural bearing (angular order preserved). Stabilize with a secondary key of the
        // request EDGE so bearings that coincide order consistently.
        val ordered = incident.sortedWith(compareBy({ bearingOf(centre, it.toward) }, { it.edge.value }))
        /**
         * Holds the bearings in sorted order. bearing starts as a copy and is the only array that
         * gets changed.
         */
        val natural = FloatArray(ordered.size) { bearingOf(centre, ordered[it].toward) }
        val bearing = natural.copyOf()
        val k = ordered.size
        /**
         * Example: 30 ports at 0.25 rad need 7.5 rad, which is more than a full turn, so they get
         * an even step of Tau/30, about 0.209.
         */
        if (k * minSeparation >= Tau) {
            // Too many ports to separate while ordered: spread perfectly evenly from the first port's bearing.
            val step = Tau / k
            // These values can go past Tau. That is fine, because only cos and sin read them
            // later.
            for (i in 0 until k) bearing[i] = natural[0] + i * step
        } else {
            repeat(RelaxIterations) {
                for (i in 0 until k) {
                    val j = (i + 1) % k
                    // The gap from the last port to the first adds Tau so that it measures across
                    // the wrap.
                    val gap = if (j == 0) (bearing[0] + Tau) - bearing[i] else bearing[j] - bearing[i]
                    // The negated test also treats a NaN gap as too small.
                    if (!(gap >= minSeparation)) {
                        // The shortfall is split evenly between the two ports. For example, a gap
                        // of 0.1 with separation 0.25 pushes each one by 0.075.
                        val push = (minSeparation - gap) / 2f
                        bearing[i] -= push
                        bearing[j] += push
                    }
                }
                for (i in 0 until k) {
                    // Drift is limited to MaxDrift from the natural bearing, so the separation can
                    // still be unmet after the last pass.
                    bearing[i] = natural[i] + (bearing[i] - natural[i]).coerceIn(-MaxDrift, MaxDrift)
                }
            }
        }
        // Anchor each spread bearing ray-cast to the item boundary.
        for ((i, p) in ordered.withIndex()) {
            val b = bearing[i]
            val dir = Offset(cos(b), sin(b))
            // The bearing only gives a direction. This far point lets rectBoundaryPoint find where
            // that ray crosses the rectangle.
            val far = centre + dir * longestSide(item)
            out[p.edge] = SpatialGeometry.rectBoundaryPoint(item, centre, far)
        }
        return out
    }

    /**
     * Bearing for a loop lobe: the midpoint of the **largest angular gap** among [occupied] port bearings,
     * the opposite bearing when only one is occupied, else [DefaultLoopBearing].
     */
    fun loopBearing(occupied: List<Float>): Float {
        if (occupied.isEmpty()) return DefaultLoopBearing
        val sorted = occupied.map { normalise(it) }.sorted()
        // For a single bearing the loop faces the opposite way: 0.5 gives about 3.64.
        if (sorted.size == 1) return normalise(sorted[0] + PI.toFloat())
        var bestGap = -1f
        var bestMid = DefaultLoopBearing
        for (i in sorted.indices) {
            val a = sorted[i]
            // The last bearing is paired with the first one plus Tau, so the arc that wraps around
            // is measured too.
            val b = if (i == sorted.lastIndex) sorted[0] + Tau else sorted[i + 1]
            val gap = b - a
            // Because the comparison is strict, the first of two equal largest gaps wins.
            if (gap > bestGap) {
                bestGap = gap
                bestMid = normalise(a + gap / 2f)
            }
        }
        return bestMid
    }

    /** Bearing (radians, normalised to `[0, Tau)`) from [from] to [to]. `0` when coincident. */
    fun bearingOf(from: Offset, to: Offset): Float {
        val v = to - from
        // Coincident points return zero directly instead of relying on atan2 of a zero vector.
        if (v.x == 0f && v.y == 0f) return 0f
        return normalise(atan2(v.y, v.x))
    }

    private fun normalise(angle: Float): Float {
        // Kotlin's % keeps the sign of the dividend, so a negative result is shifted up by Tau: -1
        // becomes about 5.28.
        var a = angle % Tau
        if (a < 0f) a += Tau
        return a
    }

    /** Largest side of [rect], at least `1`, used as a ray length that exits the boundary. */
    private fun longestSide(rect: Rect): Float =
        maxOf(rect.right - rect.left, rect.bottom - rect.top).coerceAtLeast(1f)
}
