/*
 * Collects optional event handlers for a spatial canvas through a builder DSL and packs them into
 * one SpatialCanvasInteractions value. Each setter stores its lambda in a private nullable field.
 * build then copies every field into the result, so only handlers registered before build is
 * called end up in it.
 */
package io.github.telsaza.spatial

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/**
 * The internal constructor means code outside this module gets a builder only through helpers
 * here, such as rememberSpatialCanvasInteractions.
 */
class SpatialCanvasInteractionsBuilder internal constructor() {

    /**
     * Every handler starts as null and stays null unless its setter is called, so an unregistered
     * event reaches build as null.
     */
    private var onItemTap: ((SpatialId) -> Unit)? = null
    private var onItemDoubleTap: ((SpatialId) -> Unit)? = null
    private var onItemLongPress: ((SpatialId) -> Unit)? = null
    private var onItemSecondaryTap: ((SpatialId, Offset) -> Unit)? = null
    private var onItemDragStart: ((SpatialId) -> Unit)? = null
    private var onItemMoved: ((SpatialId, Offset) -> Unit)? = null
    private var onItemDragging: ((SpatialId, Offset) -> Unit)? = null
    private var onItemHover: ((SpatialId?) -> Unit)? = null
    private var onEdgeTap: ((SpatialEdge) -> Unit)? = null
    private var onCanvasTap: ((Offset) -> Unit)? = null
    private var onCanvasLongPress: ((Offset) -> Unit)? = null
    private var onSecondaryTap: ((Offset) -> Unit)? = null
    private var onMarqueeSelect: ((Set<SpatialId>, Rect) -> Unit)? = null

    /**
     * Calling a setter again replaces the earlier lambda; only the last one registered for each
     * event is kept.
     */
    fun onItemTap(action: (SpatialId) -> Unit) { onItemTap = action }
    fun onItemDoubleTap(action: (SpatialId) -> Unit) { onItemDoubleTap = action }
    fun onItemLongPress(action: (SpatialId) -> Unit) { onItemLongPress = action }
    fun onItemSecondaryTap(action: (SpatialId, Offset) -> Unit) { onItemSecondaryTap = action }
    fun onItemDragStart(action: (SpatialId) -> Unit) { onItemDragStart = action }
    fun onItemMoved(action: (SpatialId, Offset) -> Unit) { onItemMoved = action }
    fun onItemDragging(action: (SpatialId, Offset) -> Unit) { onItemDragging = action }
    fun onItemHover(action: (SpatialId?) -> Unit) { onItemHover = action }
    fun onEdgeTap(action: (SpatialEdge) -> Unit) { onEdgeTap = action }
    fun onCanvasTap(action: (Offset) -> Unit) { onCanvasTap = action }
    fun onCanvasLongPress(action: (Offset) -> Unit) { onCanvasLongPress = action }
    fun onSecondaryTap(action: (Offset) -> Unit) { onSecondaryTap = action }
    fun onMarqueeSelect(action: (Set<SpatialId>, Rect) -> Unit) { onMarqueeSelect = action }

    /**
     * Passes each field to the same-named parameter one to one; setters called afterwards do not
     * change a value already returned.
     */
    internal fun build(): SpatialCanvasInteractions = SpatialCanvasInteractions(
        onItemTap = onItemTap,
        onItemDoubleTap = onItemDoubleTap,
        onItemLongPress = onItemLongPress,
        onItemSecondaryTap = onItemSecondaryTap,
        onItemDragStart = onItemDragStart,
        onItemMoved = onItemMoved,
        onItemDragging = onItemDragging,
        onItemHover = onItemHover,
        onEdgeTap = onEdgeTap,
        onCanvasTap = onCanvasTap,
        onCanvasLongPress = onCanvasLongPress,
        onSecondaryTap = onSecondaryTap,
        onMarqueeSelect = onMarqueeSelect,
    )
}
