/*
 * Decides which edge labels are drawn and how they sit. The angle helpers turn a path tangent into
 * a text angle that is never upside down, and size a rotated box by its axis-aligned bounds.
 * spatialLabelFrame picks a zoom-bucketed, grid-snapped content region for placement. placeLabels
 * then hides labels until the rest fit the viewport and keep clear of each other. Its three steps
 * share parallel arrays indexed by the id-sorted pool (bounds, live flags, conflict lists and
 * counts), and deleteFirst alone decides which label each greedy round removes.
 */
package io.github.telsaza.spatial

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Zero or negative priorities are raised to this, so the cost division never divides by zero or
 * flips sign; a priority-0 label costs 10000 per conflict.
 */
private const val PRIORITY_FLOOR = 0.0001f

/**
 * Picks which of [candidates] to render so that no two shown labels overlap (within [padding]).
 *
 * Labels that are not fully inside [viewport], inset by [padding], are dropped first. Among the
 * rest, the label with the highest conflict cost (remaining conflicts divided by its
 * [SpatialLabelCandidate.priority]) is deleted repeatedly until no conflicts remain. Ties fall back
 * to the lower priority, then to the larger id, so the same input always hides the same labels.
 * A label without conflicts is never deleted.
 *
 * Returns the set of label ids to render; every candidate not in it is hidden.
 */
internal fun placeLabels(
    candidates: List<SpatialLabelCandidate>,
    viewport: Rect,
    padding: Float,
): Set<SpatialId> {
    if (candidates.isEmpty()) return emptySet()
    // A negative padding behaves as zero.
    val margin = padding.coerceAtLeast(0f)
    // Each rect grows by half the padding, so two labels that do not overlap are at least the full
    // padding apart.
    val halfPad = margin / 2f
    // Stable-ordered working set so indices are deterministic for a given set of values.
    val pool = candidates.sortedBy { it.id.value }
    val count = pool.size
    // Bounds are computed once and shared by both steps below.
    val bounds = Array(count) { pool[it].rect() }
    val live = BooleanArray(count) { true }

    // Step 1 — drop labels that are not fully inside the viewport inset by the padding.
    for (index in 0 until count) {
        val rect = bounds[index]
        val inside = rect.left >= viewport.left + margin &&
            rect.top >= viewport.top + margin &&
            rect.right <= viewport.right - margin &&
            rect.bottom <= viewport.bottom - margin
        if (!inside) live[index] = false
    }

    // Step 2 — mutual conflicts: labels whose rects, each inflated by half the padding, overlap.
    val conflicts = Array(count) { mutableListOf<Int>() }
    for (first in 0 until count) {
        if (!live[first]) continue
        for (second in first + 1 until count) {
            if (!live[second]) continue
            // Each unordered pair is tested once, and the hit is recorded on both sides, so the
            // lists stay symmetric.
            if (bounds[first].inflate(halfPad).overlaps(bounds[second].inflate(halfPad))) {
                conflicts[first] += second
                conflicts[second] += first
            }
        }
    }

    // Step 3 — delete the live label with the highest conflict cost until conflict-free.
    val conflictCount = IntArray(count) { if (live[it]) conflicts[it].size else 0 }
    // Each round deletes one label, so the loop runs at most count times.
    while (true) {
        var worst = -1
        for (index in 0 until count) {
            // Labels with no remaining conflicts are skipped, which is why a conflict-free label
            // is never deleted.
            if (!live[index] || conflictCount[index] == 0) continue
            if (worst == -1 || deleteFirst(pool, conflictCount, index, worst)) worst = index
        }
        if (worst == -1) break
        live[worst] = false
        // Decrementing only live neighbours keeps conflictCount equal to the number of live labels
        // each one still overlaps.
        for (neighbour in conflicts[worst]) if (live[neighbour]) conflictCount[neighbour]--
    }

    val result = LinkedHashSet<SpatialId>(count)
    // Walking indices in order yields ids in ascending id.value order.
    for (index in 0 until count) if (live[index]) result += pool[index].id
    return result
}

/**
 * True if [candidate] should be deleted before [incumbent] this round: higher conflicts per
 * priority first; then lower [SpatialLabelCandidate.priority]; then the lexicographically-larger id.
 */
private fun deleteFirst(
    pool: List<SpatialLabelCandidate>,
    conflictCount: IntArray,
    candidate: Int,
    incumbent: Int,
): Boolean {
    // Conflict cost is conflictCount / priority, with the priority floored to stay positive.
    val lhs = conflictCount[candidate] / pool[candidate].priority.coerceAtLeast(PRIORITY_FLOOR)
    val rhs = conflictCount[incumbent] / pool[incumbent].priority.coerceAtLeast(PRIORITY_FLOOR)
    // Example: 3 conflicts at priority 1 costs 3, while 2 conflicts at priority 0.5 costs 4, so
    // the latter goes first.
    if (lhs != rhs) return lhs > rhs
    if (pool[candidate].priority != pool[incumbent].priority) {
        return pool[candidate].priority < pool[incumbent].priority
    }
    // Equal ids return false, so the earlier index stays the incumbent.
    return pool[candidate].id.value > pool[incumbent].id.value
}

private fun SpatialLabelCandidate.rect(): Rect {
    val half = Offset(size.width / 2f, size.height / 2f)
    // The anchor is the centre of the label box.
    return Rect(anchor.x - half.x, anchor.y - half.y, anchor.x + half.x, anchor.y + half.y)
}

/** Gives every edge the same label priority. */
public val SpatialLabelPriorityUniform: (SpatialEdge) -> Float = { 1f }

private const val DEGREES_PER_RADIAN = 57.295776f

/** The label frame spans this many bucketed viewport areas (twice the extent on each axis). */
internal const val SPATIAL_LABEL_FRAME_AREA_FACTOR: Int = 4

/** Number of zoom buckets per doubling of the scale. */
internal const val SPATIAL_LABEL_ZOOM_BUCKETS_PER_OCTAVE: Float = 4f

/**
 * Keeps the logarithm finite when the scale is zero or negative.
 */
private const val MIN_BUCKETED_SCALE = 0.0001f

private const val LN_2 = 0.6931472f

/** Normalises [degrees] into (-90, 90] so that text drawn at that angle is never upside down. */
public fun spatialUprightDegrees(degrees: Float): Float {
    var normalised = degrees % 360f
    if (normalised < 0f) normalised += 360f
    return when {
        // Example: 200 becomes 20, and -100 (first wrapped to 260) becomes 80.
        normalised > 90f && normalised <= 270f -> normalised - 180f
        normalised >= 270f -> normalised - 360f
        else -> normalised
    }
}

/** The upright angle in degrees of the direction [tangent]; 0 for a zero tangent. */
public fun spatialTangentDegrees(tangent: Offset): Float {
    if (tangent == Offset.Zero) return 0f
    // atan2 gives radians with y measured downward as in screen space; the result is converted to
    // degrees before being turned upright.
    return spatialUprightDegrees(atan2(tangent.y, tangent.x) * DEGREES_PER_RADIAN)
}

/** The axis-aligned bounding size of a box of [size] rotated by [degrees]. */
public fun spatialRotatedBounds(
    size: Size,
    degrees: Float,
): Size {
    if (degrees == 0f) return size
    val radians = degrees / DEGREES_PER_RADIAN
    val cosine = abs(cos(radians))
    val sine = abs(sin(radians))
    // Example: 100x20 at 30 degrees spans about 96.6x67.3; at 90 degrees it becomes 20x100.
    return Size(
        size.width * cosine + size.height * sine,
        size.width * sine + size.height * cosine,
    )
}

/**
 * The frame in which labels are placed for the given viewport, zoom [scale] and pan [offset].
 * The frame size follows the zoom bucket and its centre is snapped to a grid, so small pans and
 * zooms yield the same frame. Without a usable viewport or scale the frame is unbounded.
 */
internal fun spatialLabelFrame(
    viewportWidthPx: Float,
    viewportHeightPx: Float,
    scale: Float,
    offset: Offset,
): SpatialLabelFrame {
    // Computed before the validity check so that even the unbounded frame carries a bucket scale.
    val bucketScale = spatialLabelBucketScale(spatialLabelZoomBucket(scale))
    if (viewportWidthPx <= 0f || viewportHeightPx <= 0f || scale <= 0f) {
        return SpatialLabelFrame(UNBOUNDED_FRAME, bucketScale)
    }
    // The half-extent uses the bucket scale, not the exact scale, so the frame size only changes
    // when the bucket does.
    val spaceWidth = viewportWidthPx / bucketScale
    val spaceHeight = viewportHeightPx / bucketScale
    // Maps the screen centre of the viewport into content space by undoing the pan and then the
    // zoom.
    val centre = (Offset(viewportWidthPx / 2f, viewportHeightPx / 2f) - offset) / scale
    // Snap the centre to a quarter of the frame's half-extent.
    val quantumX = spaceWidth / 4f
    val quantumY = spaceHeight / 4f
    // Example: an 800x600 viewport at bucket scale 1 with no pan gives quanta 200 and 150 and
    // centre (400, 300), so the frame spans -400..1200 by -300..900.
    val centreX = (centre.x / quantumX).roundToInt() * quantumX
    val centreY = (centre.y / quantumY).roundToInt() * quantumY
    return SpatialLabelFrame(
        Rect(centreX - spaceWidth, centreY - spaceHeight, centreX + spaceWidth, centreY + spaceHeight),
        bucketScale,
    )
}

/** The zoom bucket for [scale]: log2 of the scale in steps of [SPATIAL_LABEL_ZOOM_BUCKETS_PER_OCTAVE]. */
internal fun spatialLabelZoomBucket(scale: Float): Int =
    (ln(scale.coerceAtLeast(MIN_BUCKETED_SCALE)) / LN_2 * SPATIAL_LABEL_ZOOM_BUCKETS_PER_OCTAVE).roundToInt()

/** The scale that [bucket] stands for. */
internal fun spatialLabelBucketScale(bucket: Int): Float =
    2f.pow(bucket / SPATIAL_LABEL_ZOOM_BUCKETS_PER_OCTAVE)

/**
 * Large finite bounds stand in for no limit, so every label rect lies inside.
 */
private val UNBOUNDED_FRAME = Rect(-1e9f, -1e9f, 1e9f, 1e9f)
