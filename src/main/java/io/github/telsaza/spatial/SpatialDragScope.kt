package io.github.telsaza.spatial

import androidx.compose.runtime.Immutable
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

/**
 * Bounds a spatial item's drag so its **whole footprint** stays inside the canvas and clear of
 * neighbouring groups.
 *
 * [size] is the item's measured footprint ([SpatialCanvasState.itemSizes]), or [Size.Zero] when
 * the item has not been measured.
 */
@Immutable
data class SpatialDragScope internal constructor(val size: Size) {
    /** The footprint box when the item centre sits at [center]. */
    fun boxAt(center: Offset): Rect = Rect(
        left = center.x - size.width / 2f,
        top = center.y - size.height / 2f,
        right = center.x + size.width / 2f,
        bottom = center.y + size.height / 2f,
    )
}
