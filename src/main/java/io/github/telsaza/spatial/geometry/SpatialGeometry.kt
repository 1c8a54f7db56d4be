/*
 * Pure geometry for drawing diagram edges on a pan/zoom canvas: it culls against the visible
 * region, clips edge endpoints to node rectangles, builds straight, quadratic, orthogonal and
 * circular-arc paths, and derives label anchors, arrowheads, partial-reveal stubs and ribbon
 * outlines from them. Most path functions produce or consume a List<Offset> polyline. Curves are
 * first sampled (sampleQuad, arcPoints, roundedPolyline over orthogonalWaypoints) and then
 * measured or cut by pathLength, pathMidpoint, polylineSlice and ribbonOutline. curveControl and
 * fanLabelOffset both go through fanOffsetMultiplier, so a fanned edge's bulge and its label shift
 * stay on the same side by the same step count. The object holds no mutable state, and every
 * function depends only on its arguments.
 */
package io.github.telsaza.spatial.geometry

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Spatial geometry utilities for curved bezier edges, arrow positioning,
 * fan-control computation, and bezier sampling used by edge rendering.
 */
object SpatialGeometry {

    // ── View-drawing policy ──────────────────────────────────────────

    /**
     * Maximum arc curvature, as a fraction of the straight-line edge length.
     */
    const val MaxArcCurvature = 0.5f

    /**
     * Reveal fractions below this value clamp to this floor.
     */
    const val MinStubFraction = 0.02f

    // ── Constants ────────────────────────────────────────────────────

    private val Tau = (2.0 * PI).toFloat()
    /**
     * Used by arcBounds to step through the four axis-extreme angles 0, π/2, π and 3π/2 of a
     * circle.
     */
    private val HalfPi = (PI / 2.0).toFloat()

    /**
     * The flat region of diagram space currently visible through the pan/zoom view
     * transform. The viewport corners are inverted through the transform: each corner has
     * [offset] removed and is then divided by [scale].
     */
    fun visibleSpaceRect(
        viewportWidth: Float,
        viewportHeight: Float,
        scale: Float,
        offset: Offset,
    ): Rect {
        // Inverts screen = space × scale + offset. For example, offset (100, 50) and scale 2 map
        // screen (0, 0) to space (-50, -25).
        val topLeft = (Offset.Zero - offset) / scale
        // Continuing the example, an 800 × 600 viewport gives a bottom-right corner of (350, 275),
        // so the visible rect is 400 × 300 in diagram units.
        val bottomRight = (Offset(viewportWidth, viewportHeight) - offset) / scale
        return Rect(topLeft, bottomRight)
    }

    /** True when [bounds] overlaps [visible] after inflating [visible] by [marginPx]. */
    fun isVisible(
        bounds: Rect,
        visible: Rect,
        marginPx: Float = 64f,
    ): Boolean = bounds.overlaps(
        Rect(
            left = visible.left - marginPx,
            top = visible.top - marginPx,
            right = visible.right + marginPx,
            bottom = visible.bottom + marginPx,
        ),
    )

    // ── Rect boundary point ──────────────────────────────────────────

    /**
     * The point where the ray from [from] toward [to] crosses the border of [rect],
     * stopping at most at [to].
     *
     * Uses the slab method: for each axis the ray crosses, only a crossing whose
     * projection on the other axis lies inside the rectangle's span counts as a hit,
     * and the nearest positive crossing wins.
     *
     * Returns [from] unchanged when [to] coincides with [from] or when the scan finds no crossing.
     */
    fun rectBoundaryPoint(rect: Rect, from: Offset, to: Offset): Offset {
        // dir is left unnormalised, so the parameter t = 1 lands exactly on `to`, and any t in (0,
        // 1] lies on the segment itself.
        val dir = to - from
        // With coincident points there is no ray, so no crossing can be computed.
        if (dir.getDistanceSquared() == 0f) return from

        // Float.MAX_VALUE is a sentinel meaning that no side has been hit yet.
        var minT = Float.MAX_VALUE

        // Left / right sides
        if (dir.x != 0f) {
            // Each t is where the ray meets the infinite vertical line of a side. For from (0, 0),
            // to (100, 50) and a rect spanning x 40..60 and y 0..40, tLeft = 0.4 (y = 20, a hit)
            // and tRight = 0.6 (y = 30, a hit).
            val tLeft = (rect.left - from.x) / dir.x
            val tRight = (rect.right - from.x) / dir.x
            // Requiring t > 0 drops crossings behind `from` and a crossing exactly at `from`, so a
            // start point lying on the border finds the next side instead.
            if (tLeft > 0f) {
                val yAtLeft = from.y + dir.y * tLeft
                // The closed range accepts corners. A corner can then be reported by both axes
                // with the same t, which min absorbs.
                if (yAtLeft in rect.top..rect.bottom) minT = min(minT, tLeft)
            }
            if (tRight > 0f) {
                val yAtRight = from.y + dir.y * tRight
                if (yAtRight in rect.top..rect.bottom) minT = min(minT, tRight)
            }
        }

        // Top / bottom sides
        if (dir.y != 0f) {
            // In the same example, tTop = 0 is rejected and tBottom = 0.8 gives x = 80, which is
            // outside 40..60. minT therefore stays 0.4 and the result is (40, 20).
            val tTop = (rect.top - from.y) / dir.y
            val tBottom = (rect.bottom - from.y) / dir.y
            if (tTop > 0f) {
                val xAtTop = from.x + dir.x * tTop
                if (xAtTop in rect.left..rect.right) minT = min(minT, tTop)
            }
            if (tBottom > 0f) {
                val xAtBottom = from.x + dir.x * tBottom
                if (xAtBottom in rect.left..rect.right) minT = min(minT, tBottom)
            }
        }

        // Fall back to `from` when the ray never crosses the rect's border.
        // Clamp to the segment end so this never overshoots the far endpoint.
        return if (minT == Float.MAX_VALUE) from else from + dir * minT.coerceAtMost(1f)
    }

    // ── Bezier evaluation ────────────────────────────────────────────

    /** Evaluates the quadratic bezier `B(t) = (1-t)² P₀ + 2(1-t)t P₁ + t² P₂` for `t ∈ [0, 1]`. */
    fun quadPoint(start: Offset, control: Offset, end: Offset, t: Float): Offset {
        val u = 1f - t
        // For example, t = 0.5 weights the points 0.25, 0.5 and 0.25. The curve passes through
        // start and end but only pulls toward control.
        return start * (u * u) + control * (2f * u * t) + end * (t * t)
    }

    // ── Curve control ────────────────────────────────────────────────

    /**
     * Computes the perpendicular control point for a curved bezier between [start] and [end].
     *
     * The control sits at the midpoint pushed [baseBulge] + [bulge] × the fan multiplier pixels
     * along the perpendicular axis. [fanIndex] alternates sides (0 = no fan offset, odd = one side,
     * even = the other) so multiple parallel edges fan outward.
     *
     * @param start  source endpoint in screen space
     * @param end    target endpoint in screen space
     * @param bulge  nominal bulge magnitude in pixels
     * @param fanIndex index within a fanned group (0 = baseline, 1/2 = first pair, 3/4 = second pair)
     * @param baseBulge bulge added regardless of [fanIndex]
     */
    fun curveControl(
        start: Offset,
        end: Offset,
        bulge: Float,
        fanIndex: Int = 0,
        baseBulge: Float = 0f,
    ): Offset {
        val mid = (start + end) / 2f
        val dx = end.x - start.x
        val dy = end.y - start.y
        // The chord length normalises the perpendicular. A zero length would divide by zero, so
        // coincident endpoints return the midpoint.
        val length = (dx * dx + dy * dy).let { sqrt(it) }
        if (length == 0f) return mid
        // Perpendicular unit vector
        val perpX = -(dy / length)
        val perpY = dx / length
        val fanMagnitude = fanOffsetMultiplier(fanIndex)
        // At fanIndex 0 the multiplier is 0, so only baseBulge applies and bulge is ignored.
        // Example: start (0, 0), end (100, 0), bulge 20, baseBulge 10, fanIndex 3 give a total of
        // 10 + 20 × 2 = 50 and a control point of (50, 50).
        val totalBulge = baseBulge + bulge * fanMagnitude
        return Offset(x = mid.x + perpX * totalBulge, y = mid.y + perpY * totalBulge)
    }

    /**
     * Returns the signed bulge multiplier for a given fan index.
     *
     * Index 0 is the baseline (no offset). Odd indices fan to one side; even
     * indices fan to the other. Magnitude grows as `(index + 1) / 2` so pairs
     * share the same distance.
     */
    fun fanOffsetMultiplier(fanIndex: Int): Float {
        if (fanIndex == 0) return 0f
        // Integer division pairs the indices: 1 and 2 both give 1, and 3 and 4 both give 2.
        val magnitude = (fanIndex + 1) / 2
        // Odd indices give +1 and even indices give -1, so index 1 yields +1, index 2 yields -1,
        // index 3 yields +2 and index 4 yields -2.
        val sign = if (fanIndex % 2 == 1) 1 else -1
        return magnitude.toFloat() * sign
    }

    // ── Distance ─────────────────────────────────────────────────────

    /**
     * Shortest distance from [point] to the quadratic bezier defined by
     * [start] + [control] + [end].
     *
     * Samples the curve as a polyline of [samples] segments and returns the
     * minimum point-to-segment distance. Precision is governed by [samples].
     */
    fun distanceToQuad(
        point: Offset,
        start: Offset,
        control: Offset,
        end: Offset,
        samples: Int = 16,
    ): Float {
        // The distance is measured to the chords between successive samples, so on a tightly bent
        // curve it can slightly exceed the true distance. With samples of zero or less the loop
        // never runs and Float.MAX_VALUE is returned.
        var minDistance = Float.MAX_VALUE
        // The first chord starts at the exact start point. Since t reaches 1 at i = samples, the
        // last chord ends exactly at end.
        var previous = start
        for (i in 1..samples) {
            val t = i.toFloat() / samples
            val current = quadPoint(start, control, end, t)
            val dist = distanceToSegment(point, previous, current)
            minDistance = min(minDistance, dist)
            previous = current
        }
        return minDistance
    }

    /** Shortest distance from [point] to the finite segment from [a] to [b]. */
    fun distanceToSegment(point: Offset, a: Offset, b: Offset): Float {
        val dx = b.x - a.x
        val dy = b.y - a.y
        val lengthSq = dx * dx + dy * dy
        // A zero-length segment is a single point, and the projection below would divide by zero,
        // so plain point distance is used instead.
        if (lengthSq == 0f) {
            val px = point.x - a.x
            val py = point.y - a.y
            return (px * px + py * py).let { sqrt(it) }
        }
        // t is the projection of point onto the segment's line, in units of the segment length.
        var t = ((point.x - a.x) * dx + (point.y - a.y) * dy) / lengthSq
        // Clamping to [0, 1] snaps projections past either end onto that endpoint. Example: a (0,
        // 0), b (10, 0) and point (15, 5) give t = 1.5, which clamps to 1; the nearest point is
        // (10, 0) and the distance is about 7.07.
        t = t.coerceIn(0f, 1f)
        val nearestX = a.x + t * dx
        val nearestY = a.y + t * dy
        val px = point.x - nearestX
        val py = point.y - nearestY
        return (px * px + py * py).let { sqrt(it) }
    }

    /**
     * Returns an orthogonal polyline path from [start] to [end] using intermediate
     * L-steps (horizontal → vertical, or vertical → horizontal), suitable for
     * architecture-diagram style routing without obstacle avoidance.
     */
    fun orthogonalWaypoints(start: Offset, end: Offset): List<Offset> {
        val dx = abs(end.x - start.x)
        val dy = abs(end.y - start.y)
        // A tie goes to the horizontal branch. Example: start (0, 0) and end (100, 40) give (0,
        // 0), (50, 0), (50, 40), (100, 40). Four points are always returned, even for aligned
        // endpoints; roundedPolyline skips the resulting zero-length legs.
        return if (dx >= dy) {
            // Primarily horizontal: route via a vertical jog at mid-x
            val midX = (start.x + end.x) / 2f
            listOf(start, Offset(midX, start.y), Offset(midX, end.y), end)
        } else {
            // Primarily vertical: short horizontal jog at mid-y
            val midY = (start.y + end.y) / 2f
            listOf(start, Offset(start.x, midY), Offset(end.x, midY), end)
        }
    }

    // ── Straight-edge endpoint offset ──────────────────────────────

    /**
     * Unit vector pointing from [from] toward [to]. Returns [Offset.Zero] when the
     * two points coincide.
     */
    fun direction(from: Offset, to: Offset): Offset {
        val v = to - from
        val l = v.getDistance()
        // A zero vector stands in for "no direction", so callers multiplying by it get no offset
        // instead of NaN.
        return if (l == 0f) Offset.Zero else v / l
    }

    // ── Arrowhead ────────────────────────────────────────────────────

    /**
     * Computes two arrowhead corner points for a line ending at [tip].
     *
     * The arrowhead length is [length] and its base is [width] wide.
     */
    fun arrowhead(tip: Offset, dir: Offset, length: Float, width: Float): Pair<Offset, Offset> {
        // dir is expected to be a unit vector pointing toward tip; otherwise length and width are
        // scaled by its magnitude.
        val base = tip - dir * length
        // This is dir rotated by 90°. Example: tip (100, 0), dir (1, 0), length 10 and width 8
        // give a base of (90, 0) and corners (90, 4) and (90, -4). The caller supplies tip as the
        // third vertex.
        val perp = Offset(x = -dir.y, y = dir.x)
        val p1 = base + perp * (width / 2f)
        val p2 = base - perp * (width / 2f)
        return p1 to p2
    }

    // ── Bezier arc-length helpers (for labels / arrowheads) ──────────

    /** Approximate arc length of a polyline path. */
    fun pathLength(points: List<Offset>): Float {
        // An empty or one-point list has no segments and so has length 0.
        if (points.size < 2) return 0f
        var total = 0f
        var prev = points[0]
        for (i in 1 until points.size) {
            val next = points[i]
            total += (next - prev).getDistance()
            prev = next
        }
        return total
    }

    /**
     * Midpoint position and travel direction at 50% of the path's total arc-length —
     * the label anchor for an edge, curved or straight.
     *
     * Measuring the path's own length (rather than taking the start+end midpoint)
     * keeps the anchor on the path, also on a path with bending waypoints.
     */
    fun pathMidpointAndTangent(points: List<Offset>): Pair<Offset, Offset> {
        // Only the position and tangent are kept; pathMidpoint also reports the total length for
        // callers that need it.
        val anchor = pathMidpoint(points)
        return anchor.center to anchor.tangent
    }

    /** Path midpoint plus its total arc length; see [pathMidpointAndTangent]. */
    fun pathMidpoint(points: List<Offset>): PathMidpoint {
        // This throws IllegalArgumentException for fewer than two points. The message names
        // pathMidpointAndTangent because that is the usual entry point.
        require(points.size >= 2) { "pathMidpointAndTangent needs at least 2 points" }
        val length = pathLength(points)
        // When every point coincides there is no direction, so the anchor is the first point with
        // a zero tangent.
        if (length == 0f) return PathMidpoint(points.first(), Offset.Zero, pathLength = 0f)

        val halfLength = length / 2f
        var consumed = 0f
        for (i in 0 until points.size - 1) {
            val a = points[i]
            val b = points[i + 1]
            val segLength = (b - a).getDistance()
            // The second condition forces the last segment to answer even if float round-off
            // leaves consumed + segLength slightly below halfLength.
            if (consumed + segLength >= halfLength || i == points.size - 2) {
                // Example: (0, 0), (10, 0), (10, 30) has length 40 and half 20. The first segment
                // ends at 10, and the second gives local = (20 − 10) / 30 = 1/3, so the result is
                // center (10, 10) with tangent (0, 1).
                val local = if (segLength == 0f) 0f else
                    ((halfLength - consumed) / segLength).coerceIn(0f, 1f)
                return PathMidpoint(
                    center = a + (b - a) * local,
                    tangent = direction(a, b),
                    pathLength = length,
                )
            }
            consumed += segLength
        }
        return PathMidpoint(points.last(), Offset.Zero, pathLength = length)
    }

    /** Bezier curve polyline sampled at [samples] + 1 points for path interpolation. */
    fun sampleQuad(start: Offset, control: Offset, end: Offset, samples: Int = 24): List<Offset> {
        // The range 0..samples is inclusive, so both t = 0 and t = 1 are evaluated and the list
        // starts and ends exactly on start and end.
        return (0..samples).map { i -> quadPoint(start, control, end, i.toFloat() / samples) }
    }

    // ── Label geometry ───────────────────────────────────────────────

    /**
     * Unit vector perpendicular to [tangent]. Returns [Offset.Zero] when the tangent
     * has no length.
     */
    fun perpendicular(tangent: Offset): Offset {
        val len = tangent.getDistance()
        // This rotates by 90° in the same direction as curveControl and arcApex, so label offsets
        // along it fall on the same side as a positive bulge.
        return if (len == 0f) Offset.Zero else Offset(x = -tangent.y / len, y = tangent.x / len)
    }

    /**
     * Width a label can wrap to on a path of length [pathLengthPx]: the path length less
     * [marginPx] at each end, but never less than [minWidthPx].
     */
    fun edgeLabelMaxWidth(pathLengthPx: Float, marginPx: Float, minWidthPx: Float): Float =
        max(pathLengthPx - marginPx * 2f, minWidthPx)

    /**
     * Lateral screen offset for a label on a fanned edge.
     * Delegates to [fanOffsetMultiplier] so it stays in lockstep with
     * [curveControl]; [spacingPx] is the screen-pixel gap between parallel edges.
     */
    fun fanLabelOffset(fanIndex: Int, spacingPx: Float): Float =
        fanOffsetMultiplier(fanIndex) * spacingPx

    // ── Rounded orthogonal corners ───────────────────────────────────

    /**
     * Rewrites an orthogonal polyline into a smooth path whose bends are rounded with
     * quadratic arcs through each interior waypoint.
     *
     * Each corner keeps the waypoint as its control point; its legs are cut back by
     * up to [radius] on either side of it.
     *
     * The cut is also bounded to half of **each** adjacent leg, so two arcs can never
     * meet past a leg's midpoint and a radius larger than a short leg degrades towards
     * the sharp corner rather than overshooting it.
     *
     * Two endpoints alone — a straight edge — carry no corner, so the result is the
     * input unchanged.
     */
    fun roundedPolyline(
        points: List<Offset>,
        radius: Float,
        samplesPerCorner: Int = 6,
    ): List<Offset> {
        // With fewer than three points there is no interior corner, and a non-positive radius or
        // sample count disables rounding, so the input list itself is returned.
        if (points.size < 3 || radius <= 0f || samplesPerCorner < 1) return points

        // The capacity reserves samplesPerCorner + 1 points per interior corner plus the original
        // points, so the list never needs to grow.
        val rounded = ArrayList<Offset>(points.size + (points.size - 2) * (samplesPerCorner + 1))
        rounded.add(points.first())

        // Only interior waypoints are corners; the first and last points are added unchanged
        // outside the loop.
        for (i in 1 until points.size - 1) {
            val previous = points[i - 1]
            val corner = points[i]
            val next = points[i + 1]

            val incoming = (corner - previous).getDistance()
            val outgoing = (next - corner).getDistance()
            if (incoming == 0f || outgoing == 0f) {
                // A waypoint coincident with a neighbour leaves no leg to cut into.
                rounded.add(corner)
                continue
            }

            // Half of the shorter adjacent leg: enough for two adjacent corners to
            // share the leg exactly, and a vanishing arc when the leg itself vanishes.
            val cut = min(radius, min(incoming / 2f, outgoing / 2f))
            if (cut <= 0f) {
                rounded.add(corner)
                continue
            }

            // arcStart lies on the incoming leg and arcEnd on the outgoing leg, each cut
            // units from the corner. In the example they are (80, 0) and (100, 20), and the
            // midpoint of the arc is (95, 5).
            val arcStart = corner + (previous - corner) / incoming * cut
            val arcEnd = corner + (next - corner) / outgoing * cut
            // Including both step 0 and step samplesPerCorner puts the arc's ends on the legs, so
            // the straight runs between corners join the arcs without gaps.
            for (step in 0..samplesPerCorner) {
                rounded.add(quadPoint(arcStart, corner, arcEnd, step.toFloat() / samplesPerCorner))
            }
        }

        rounded.add(points.last())
        return rounded
    }

    // ── Arc geometry ────────────────────────────────────────────────

    /**
     * Samples a circular arc bowing to one side of `start → end` by [curvature] × the
     * chord length (negative bows to the other side; 0 is the straight chord). Endpoints are exact.
     *
     * Samples are evaluated from a centre and angle spanning the whole arc at once, so
     * each sits on the circle individually.
     */
    fun arcPoints(start: Offset, end: Offset, curvature: Float, samples: Int = 24): List<Offset> {
        // Fewer than two samples cannot describe a bend, so the straight chord is returned.
        if (samples < 2) return listOf(start, end)

        // A null result means a zero-length chord or a clamped curvature of 0; both are drawn as
        // the straight two-point chord.
        val arc = arcParameters(start, end, curvature) ?: return listOf(start, end)

        val polyline = ArrayList<Offset>(samples + 1)
        val denominator = samples.toFloat()
        for (i in 0..samples) {
            // The angle advances linearly from startAngle by the signed sweep. A negative sweep
            // therefore walks the circle the other way, and the samples are evenly spaced along
            // the arc.
            val angle = arc.startAngle + arc.sweep * (i / denominator)
            val onCircle = arc.centre + Offset(cos(angle), sin(angle)) * arc.radius
            polyline.add(onCircle)
        }
        // Pin the endpoints exactly despite cos/sin round-off.
        polyline[0] = start
        polyline[polyline.lastIndex] = end
        return polyline
    }

    /**
     * The arc's apex point: the chord midpoint pushed along the chord's normal by the
     * clamped curvature × the chord length.
     */
    fun arcApex(start: Offset, end: Offset, curvature: Float): Offset {
        val chordVector = end - start
        val chord = chordVector.getDistance()
        if (chord == 0f) return start

        // The clamp to ±0.5 caps the sagitta at half the chord, which is a semicircle: a chord of
        // 100 then has a sagitta of 50 and a radius of 50.
        val k = curvature.coerceIn(-MaxArcCurvature, MaxArcCurvature)
        val apexNormal = Offset(-chordVector.y / chord, chordVector.x / chord)
        // Example: start (0, 0), end (100, 0) and curvature 0.2 give normal (0, 1) and apex (50,
        // 20). This is the same apex that arcParameters passes its circle through, so the apex
        // lies on the sampled arc.
        return (start + end) / 2f + apexNormal * (k * chord)
    }

    /**
     * Tight axis-aligned bounding box of the arc: its endpoints plus every axis extreme
     * the sweep passes through.
     */
    fun arcBounds(start: Offset, end: Offset, curvature: Float): Rect {
        // A degenerate arc is the straight chord, whose bounds are simply its two endpoints.
        val arc = arcParameters(start, end, curvature) ?: return boundsOf(listOf(start, end))

        // The capacity of six covers the two endpoints plus up to four axis extremes.
        val candidate = ArrayList<Offset>(6)
        candidate.add(start)
        candidate.add(end)
        // A circle reaches its extreme x or y only at angles 0, π/2, π and 3π/2. Each one that the
        // sweep covers adds a point, and boundsOf then spans them all.
        for (q in 0 until 4) {
            val angle = q * HalfPi
            if (arc.sweepContains(angle)) {
                candidate.add(arc.centre + Offset(cos(angle), sin(angle)) * arc.radius)
            }
        }
        return boundsOf(candidate)
    }

    /** Parameters of the circular arc bowing over `start → end`, or null when it is degenerate. */
    private class ArcParameters(
        val centre: Offset,
        val radius: Float,
        /** Angle at the start point seen from [centre]. */
        val startAngle: Float,
        /** Signed sweep to the end point; the sign encodes the bow's direction. */
        val sweep: Float,
    ) {
        /** True when [angle] lies on the swept portion of the circle. */
        fun sweepContains(angle: Float): Boolean {
            // The difference from startAngle is first normalised to (−π, π].
            val offset = signedAngleDelta(angle - startAngle)
            return if (sweep >= 0) {
                // For a positive sweep, a negative offset is moved up by 2π into [0, 2π) and
                // compared with the sweep. Example: startAngle 0 and sweep π/2 contain π/2 but not
                // π, since π > π/2.
                val span = if (offset < 0) offset + Tau else offset
                span <= sweep
            } else {
                // This mirrors the positive case, moving into (−2π, 0] and comparing against the
                // negative sweep.
                val span = if (offset > 0) offset - Tau else offset
                span >= sweep
            }
        }
    }

    /**
     * Circle through `start`, the exact apex, and `end`, or null when there is no usable arc.
     */
    private fun arcParameters(start: Offset, end: Offset, curvature: Float): ArcParameters? {
        val chordVector = end - start
        val chord = chordVector.getDistance()
        val k = curvature.coerceIn(-MaxArcCurvature, MaxArcCurvature)
        // A zero chord or zero curvature has no finite circle, so null tells callers to fall back
        // to the straight chord.
        if (chord == 0f || k == 0f) return null

        // The sagitta is signed: its sign picks the side of the chord that the apex lies on, along
        // unitNormal.
        val sagitta = k * chord
        val sagittaLength = abs(sagitta)
        val midpoint = (start + end) / 2f
        val unitNormal = Offset(-chordVector.y / chord, chordVector.x / chord)
        val apex = midpoint + unitNormal * sagitta

        // Radius of the circle through start, apex and end from the chord length c and
        // the sagitta s:  r = (c²/4 + s²) / (2|s|)
        val radius = (chord * chord / 4f + sagitta * sagitta) / (2f * sagittaLength)

        // Example: start (0, 0), end (100, 0) and curvature 0.2 give sagitta 20 and radius (2500 +
        // 400) / 40 = 72.5.
        val towardApex = if (sagitta >= 0f) unitNormal else -unitNormal
        // The centre sits on the far side of the chord from the apex, radius − |sagitta| from the
        // midpoint. In the example that is 52.5, giving centre (50, −52.5), which is 72.5 from
        // both endpoints.
        val centre = midpoint - towardApex * (radius - sagittaLength)
        fun angleOf(point: Offset): Float = atan2(point.y - centre.y, point.x - centre.x)

        val startAngle = angleOf(start)
        val apexAngle = angleOf(apex)
        val endAngle = angleOf(end)
        // The sweep keeps its sign rather than always being positive: the sign is the
        // direction of the bow.
        val sweep = signedAngleDelta(apexAngle - startAngle) + signedAngleDelta(endAngle - apexAngle)
        return ArcParameters(centre, radius, startAngle, sweep)
    }

    /** [angle] in `(-Pi, Pi]`. */
    private fun signedAngleDelta(angle: Float): Float {
        // Kotlin's % keeps the sign of the dividend, so a lies in (−2π, 2π) and at most one of the
        // next two corrections applies. Example: 3π/2 becomes −π/2, and −π becomes π.
        var a = angle % Tau
        if (a <= -PI.toFloat()) a += Tau
        if (a > PI.toFloat()) a -= Tau
        return a
    }

    // ── Path slicing (stub transitions) ──────────────────────────────

    /**
     * Extracts the portion of a polyline between arc-length fractions
     * [startFraction] and [endFraction] (0 = source end, 1 = target end).
     *
     * Walks the summed length across consecutive vertices and interpolates
     * between them at the boundary points.
     *
     * Returns a two-point degenerate slice when the range collapses to zero.
     *
     * The last point is the interpolated point at the upper fraction, not the raw vertex.
     */
    fun polylineSlice(
        points: List<Offset>,
        startFraction: Float,
        endFraction: Float,
    ): List<Offset> {
        // An empty or single-point list has no length to slice, so it is returned as given.
        if (points.isEmpty()) return points
        if (points.size == 1) return points

        // The fractions may be passed in either order, and both are clamped to [0, 1].
        val lo = min(startFraction, endFraction).coerceIn(0f, 1f)
        val hi = max(startFraction, endFraction).coerceIn(0f, 1f)
        val totalLength = pathLength(points)
        // A path whose points all coincide cannot be measured, so it collapses to its first point.
        if (totalLength == 0f) return listOf(points.first())

        val startDist = totalLength * lo
        val endDist = totalLength * hi

        val result = ArrayList<Offset>(points.size + 2)
        var traversed = 0f

        for (i in 0 until points.size - 1) {
            val a = points[i]
            val b = points[i + 1]
            val segmentLength = (b - a).getDistance()
            // Skipping zero-length segments keeps the fraction divisions below from dividing by
            // zero.
            if (segmentLength == 0f) continue
            val nextTraversed = traversed + segmentLength
            // This keeps only segments that overlap [startDist, endDist]. The bounds are closed,
            // so a range ending exactly on a vertex still reaches it.
            if (nextTraversed >= startDist && traversed <= endDist) {
                val aFraction = ((startDist - traversed) / segmentLength).coerceIn(0f, 1f)
                // Example: (0, 0), (10, 0), (10, 10) with fractions 0.25 and 0.75 give distances 5
                // and 15. The first segment yields (5, 0) and (10, 0); the second yields (10, 0),
                // which is dropped, and then (10, 5).
                val bFraction = ((endDist - traversed) / segmentLength).coerceIn(0f, 1f)
                val startPoint = a + (b - a) * aFraction
                // Neighbouring segments share a vertex, so the start of one often equals the end
                // of the previous one. Points are added only when they differ.
                if (result.isEmpty() || result.last() != startPoint) {
                    result.add(startPoint)
                }
                val endPoint = a + (b - a) * bFraction
                if (result.last() != endPoint) {
                    result.add(endPoint)
                }
            }
            traversed = nextTraversed
        }
        if (result.isEmpty()) result.add(points.first())
        // When the range has zero width the start and end points are equal, so deduplication
        // leaves one point. It is doubled so callers always get at least two points.
        if (result.size == 1) result.add(result.first())
        return result
    }

    /** Splits a full edge spine into the two source/target stub runs for a partial reveal. */
    fun partialStubRuns(spine: List<Offset>, drawnFraction: Float): List<List<Offset>> {
        if (spine.size < 2) return listOf(spine)
        // A full or over-full reveal draws the whole spine as a single run.
        if (drawnFraction >= 1f) return listOf(spine)
        // The floor keeps both stubs visible even at a fraction of zero or below. Then each end
        // gets 0.01 of the length.
        val clampedFraction = drawnFraction.coerceAtLeast(MinStubFraction)
        // Each end receives half of the revealed fraction. Example: 0.3 draws 0 to 0.15 from the
        // source and 0.85 to 1 from the target.
        val half = clampedFraction / 2f
        return listOf(
            polylineSlice(spine, 0f, half),
            polylineSlice(spine, 1f - half, 1f),
        )
    }

    // ── Ribbon outline ───────────────────────────────────────────────

    /**
     * Builds the closed-polygon outline of a ribbon: a thick band
     * whose width tapers linearly from [startHalfWidth] at the source end to
     * [endHalfWidth] at the target end.
     *
     * The two longitudinal walls run along the perpendicular of the local
     * tangent at each spine point. Interior vertices take the direction from
     * the previous to the next spine point to keep the band seamless on bent
     * paths. The endpoints (`start` / `end`) use the half-width at t=0 / t=1.
     *
     * Returned polygon has `2 * spine.size` vertices (forward wall then
     * reverse backward wall), suitable for `Path.addPolygon`.
     */
    fun ribbonOutline(
        spine: List<Offset>,
        startHalfWidth: Float,
        endHalfWidth: Float,
    ): List<Offset> {
        if (spine.size < 2) return emptyList()
        val total = pathLength(spine)
        // A path without length has no tangent to build walls along, so there is nothing to
        // outline.
        if (total == 0f) return emptyList()

        val forward = ArrayList<Offset>(spine.size)
        val backward = ArrayList<Offset>(spine.size)

        var traversed = 0f
        for (i in spine.indices) {
            if (i > 0) traversed += (spine[i] - spine[i - 1]).getDistance()
            // t is the arc-length fraction reached at this vertex, so the taper follows distance
            // along the path rather than vertex count.
            val t = (traversed / total).coerceIn(0f, 1f)
            // Example: half-widths of 6 at the source and 2 at the target give 4 at the path's
            // midpoint.
            val halfWidth = startHalfWidth + (endHalfWidth - startHalfWidth) * t

            // Tangent at an interior vertex runs from the previous to the next spine
            // point so bent paths keep a seamless band. Coincident neighbours give a
            // zero tangent and so a zero offset.
            val tangent = when (i) {
                // The two endpoints have only one neighbour, so their tangent comes from the
                // single adjacent segment.
                0 -> direction(spine[0], spine[1])
                spine.lastIndex -> direction(spine[i - 1], spine[i])
                else -> direction(spine[i - 1], spine[i + 1])
            }
            val perpendicular = perpendicular(tangent)
            forward.add(spine[i] + perpendicular * halfWidth)
            backward.add(spine[i] - perpendicular * halfWidth)
        }

        // One wall is walked from source to target and the other from target to source, so the
        // vertices trace a closed loop without self-crossing at the ends.
        return forward + backward.asReversed()
    }

    /**
     * Axis-aligned [Rect] spanning [points]. Returns [Rect.Zero] for an empty list.
     */
    fun boundsOf(points: List<Offset>): Rect {
        if (points.isEmpty()) return Rect.Zero
        // Seeding from the first point avoids sentinel values. The loop rechecks that point
        // harmlessly.
        var minX = points[0].x; var maxX = points[0].x
        var minY = points[0].y; var maxY = points[0].y
        for (p in points) {
            if (p.x < minX) minX = p.x
            if (p.x > maxX) maxX = p.x
            if (p.y < minY) minY = p.y
            if (p.y > maxY) maxY = p.y
        }
        return Rect(minX, minY, maxX, maxY)
    }

    /**
     * Snaps a vector to the nearer dominant axis, returning a unit vector along it.
     * Ties go to the horizontal axis. Zero in → zero out.
     */
    fun axisSnap(vector: Offset): Offset {
        if (vector.x == 0f && vector.y == 0f) return Offset.Zero
        // Comparing magnitudes with >= sends exact diagonals such as (3, −3) to the horizontal
        // axis, giving (1, 0).
        return if (kotlin.math.abs(vector.x) >= kotlin.math.abs(vector.y)) {
            Offset(if (vector.x >= 0f) 1f else -1f, 0f)
        } else {
            Offset(0f, if (vector.y >= 0f) 1f else -1f)
        }
    }

    /** Arc-length midpoint of a path, the travel direction there, and the path's total length. */
    data class PathMidpoint(
        val center: Offset,
        val tangent: Offset,
        val pathLength: Float,
    )
}
