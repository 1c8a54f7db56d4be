/*
 * Defines the pluggable rule that turns a proposed drag position into the accepted one. The
 * companion offers an identity default and two factories. Each factory looks up per-node bounds or
 * group regions on every call, then hands off to clamp helpers along with the live scope.
 */
package io.github.telsaza.spatial

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.IntSize

/**
 * Decides the position a dragged node lands at.
 *
 * @param id the dragged node.
 * @param proposed the proposed position.
 * @param scope the live drag scope.
 * @return the accepted position.
 *
 * The default [None] is an identity no-op.
 */
public fun interface SpatialDragConstraint {

    public fun constrain(id: SpatialId, proposed: Offset, scope: SpatialDragScope): Offset

    public companion object {
        /**
         * Returns the proposed offset unchanged and ignores both id and scope.
         */
        public val None: SpatialDragConstraint = SpatialDragConstraint { _, pos, _ -> pos }

        /** Keeps a node inside the rect [bounds] gives it; nodes without a rect move freely. */
        public fun insideRect(
            bounds: (SpatialId) -> Rect?,
        ): SpatialDragConstraint = SpatialDragConstraint { id, pos, scope ->
            val rect = bounds(id) ?: return@SpatialDragConstraint pos
            // The bounds lambda runs on every constrain call, so a rect that changes mid-drag
            // takes effect on the next move.
            clampInside(pos, scope, rect)
        }

        /** Keeps a node out of neighbouring regions; nodes without a group move freely. */
        public fun insideRegions(
            groupOf: (SpatialId) -> String?,
            regions: () -> Map<String, Rect>,
            gap: Float = 160f,
        ): SpatialDragConstraint = SpatialDragConstraint { id, pos, scope ->
            val group = groupOf(id) ?: return@SpatialDragConstraint pos
            // The regions map is fetched fresh on each call, and the gap, 160f by default, is
            // passed through unchanged.
            clampOutOfNeighbours(pos, scope, group, regions(), gap)
        }
    }
}

/*
 * Keeps a dragged item's proposed centre inside a bounds rectangle and clear of other groups'
 * footprints, which are widened by a gap. The item's measured size becomes a drag scope, and every
 * check rebuilds the item's box around the current centre. Pushing away from neighbours stops
 * after at most MAX_CLAMP_PASSES sweeps.
 */

/**
 * Builds the [SpatialDragScope] for the item [id], using the measured size recorded for it in
 * [SpatialCanvasState.itemSizes]. Unmeasured items yield a zero-size scope (footprint reduces to the centre).
 */
fun SpatialCanvasState.dragScope(id: SpatialId): SpatialDragScope {
    // An id with no recorded size gets Size.Zero, so its box is just the centre point.
    val size: IntSize? = itemSizes[id]
    return if (size != null) {
        SpatialDragScope(Size(size.width.toFloat(), size.height.toFloat()))
    } else {
        SpatialDragScope(Size.Zero)
    }
}

/**
 * Clamps [proposed] so the [scope] box stays **fully** inside [bounds]. When the box is wider or
 * taller than [bounds] the axis collapses to the centred position rather than flipping or throwing.
 */
private fun clampInside(proposed: Offset, scope: SpatialDragScope, bounds: Rect): Offset {
    val halfW = scope.size.width / 2f
    val halfH = scope.size.height / 2f
    val minX = bounds.left + halfW
    val maxX = bounds.right - halfW
    val minY = bounds.top + halfH
    val maxY = bounds.bottom - halfH

    // For example, bounds 0..100 and width 40 give an x range of 20..80, so a proposed 95 becomes
    // 80; width 120 gives 60 > 40, so x becomes 50.
    val x = if (minX > maxX) (bounds.left + bounds.right) / 2f else proposed.x.coerceIn(minX, maxX)
    val y = if (minY > maxY) (bounds.top + bounds.bottom) / 2f else proposed.y.coerceIn(minY, maxY)
    return Offset(x, y)
}

/**
 * Iteratively resolves overlap between the [scope] box at [proposed] and every other group's
 * *inflated* footprint ([neighbourGap] outset on all sides). On each overlap the box is pushed out
 * along the axis of least penetration. The number of passes is bounded.
 */
private fun clampOutOfNeighbours(
    proposed: Offset,
    scope: SpatialDragScope,
    ownGroup: String,
    footprints: Map<String, Rect>,
    neighbourGap: Float,
): Offset {
    // Sorting the keys gives a fixed push order. The item's own entry and empty footprints are
    // left out.
    val blocked = footprints.keys.sorted().mapNotNull { key ->
        if (key == ownGroup) return@mapNotNull null
        val foot = footprints.getValue(key)
        if (foot.isEmpty) null else foot.inflate(neighbourGap)
    }
    if (blocked.isEmpty()) return proposed

    var center = proposed
    // The box is rebuilt after each push because the centre moves. A sweep with no overlap returns
    // early; otherwise the last centre is returned, which may still overlap.
    repeat(MAX_CLAMP_PASSES) {
        var moved = false
        for (zone in blocked) {
            val box = scope.boxAt(center)
            if (!box.overlaps(zone)) continue
            center = pushOut(center, box, zone)
            moved = true
        }
        if (!moved) return center
    }
    return center
}

/** Pushes [box] out of [zone] along whichever overlap axis is smaller, returning the new centre. */
private fun pushOut(center: Offset, box: Rect, zone: Rect): Offset {
    // Signed overlap depth on each axis: how far we'd have to move to separate along that axis.
    val leftShift = zone.left - box.right    // negative if pushed left
    val rightShift = zone.right - box.left   // positive if pushed right
    val topShift = zone.top - box.bottom     // negative if pushed up
    val bottomShift = zone.bottom - box.top  // positive if pushed down

    // The smaller move wins: box 0..10 against zone 8..20 gives -2 versus 20, so dx = -2.
    val dx = if (-leftShift <= rightShift) leftShift else rightShift
    val dy = if (-topShift <= bottomShift) topShift else bottomShift

    // On a tie, the horizontal move wins.
    return if (kotlin.math.abs(dx) <= kotlin.math.abs(dy)) {
        Offset(center.x + dx, center.y)
    } else {
        Offset(center.x, center.y + dy)
    }
}

private const val MAX_CLAMP_PASSES = 8
