package io.github.telsaza.spatial

import androidx.compose.ui.geometry.Offset
import io.github.telsaza.spatial.geometry.SpatialGeometry

/**
 * The computed geometry of one edge, in the coordinate space it was routed in.
 *
 * Every geometry is plain [Offset]s. The polyline [points] path is the canonical representation.
 * Richer variants carry the curve control points, but they all reduce to a polyline via [points].
 */
sealed interface EdgeGeometry {

    /** A polyline through the given waypoints. */
    data class Polyline(val points: List<Offset>) : EdgeGeometry

    /** A single quadratic bezier arc from [start] through [control] to [end]. */
    data class Quad(val start: Offset, val control: Offset, val end: Offset) : EdgeGeometry

    /**
     * Several [runs] over one shared [spine]; [points] and the tangents follow the spine.
     */
    data class Segments(val runs: List<List<Offset>>, val spine: List<Offset>) : EdgeGeometry

    /**
     * A band along [spine] whose half-width goes from [startHalfWidth] to [endHalfWidth].
     */
    data class Ribbon(
        val spine: List<Offset>,
        val startHalfWidth: Float,
        val endHalfWidth: Float,
    ) : EdgeGeometry

    /** The polyline this geometry follows, with curves sampled into straight chords. */
    fun points(samples: Int = 24): List<Offset> = when (this) {
        is Polyline -> points
        is Quad -> SpatialGeometry.sampleQuad(start, control, end, samples)
        is Segments -> spine
        is Ribbon -> spine
    }

    /**
     * The point and travel direction at the *end* of the path.
     */
    fun endTangent(): Pair<Offset, Offset> = when (this) {
        is Polyline -> points.last() to SpatialGeometry.direction(points[points.size - 2], points.last())
        is Quad -> end to SpatialGeometry.direction(control, end)
        is Segments -> spine.last() to SpatialGeometry.direction(spine[spine.size - 2], spine.last())
        is Ribbon -> spine.last() to SpatialGeometry.direction(spine[spine.size - 2], spine.last())
    }

    /** The point and outward direction at the *start* of the path. */
    fun startTangent(): Pair<Offset, Offset> = when (this) {
        is Polyline -> points.first() to SpatialGeometry.direction(points[1], points.first())
        is Quad -> start to SpatialGeometry.direction(control, start)
        is Segments -> spine.first() to SpatialGeometry.direction(spine[1], spine.first())
        is Ribbon -> spine.first() to SpatialGeometry.direction(spine[1], spine.first())
    }
}
