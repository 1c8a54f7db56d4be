package io.github.telsaza.spatial

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/**
 * The rubber-band selection rect: the box spanned by two corner points, in either order.
 */
public fun rectFromCorners(
    a: Offset,
    b: Offset,
): Rect = Rect(left = minOf(a.x, b.x), top = minOf(a.y, b.y), right = maxOf(a.x, b.x), bottom = maxOf(a.y, b.y))

/**
 * The items a marquee [rect] selects: every item whose bounding box overlaps the band (an item
 * half-inside counts). Items with no measured bounds are skipped.
 */
internal fun marqueeHits(
    state: SpatialCanvasState,
    rect: Rect,
): Set<SpatialId> =
    state.positions.keys.filterTo(LinkedHashSet()) { id ->
        state.itemBounds(id)?.overlaps(rect) == true
    }
