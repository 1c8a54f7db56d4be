/*
 * Defines the pluggable rule that turns a proposed drag position into the accepted one. The
 * companion offers an identity default and two factories. Each factory looks up per-node bounds or
 * group regions on every call, then hands off to clamp helpers along with the live scope.
 */
package io.github.telsaza.spatial

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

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
