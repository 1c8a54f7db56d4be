/*
 * Groups every gesture callback a spatial canvas can raise into one immutable value, so a canvas
 * takes a single parameter instead of thirteen. Item callbacks receive the item's SpatialId, while
 * canvas-level ones receive an Offset. Any callback left null means that gesture goes unreported.
 */
package io.github.telsaza.spatial

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/**
 * The event callbacks of a spatial canvas — everything that reports a
 * gesture on an item, an edge or the canvas itself.
 *
 * Defaults are `null`: an empty [None] instance reports nothing.
 */
@Immutable
data class SpatialCanvasInteractions(
    val onItemTap: ((SpatialId) -> Unit)? = null,
    val onItemDoubleTap: ((SpatialId) -> Unit)? = null,
    val onItemLongPress: ((SpatialId) -> Unit)? = null,
    val onItemSecondaryTap: ((SpatialId, Offset) -> Unit)? = null,
    val onItemDragStart: ((SpatialId) -> Unit)? = null,
    val onItemMoved: ((SpatialId, Offset) -> Unit)? = null,
    val onItemDragging: ((SpatialId, Offset) -> Unit)? = null,
    val onItemHover: ((SpatialId?) -> Unit)? = null,
    val onEdgeTap: ((SpatialEdge) -> Unit)? = null,
    val onCanvasTap: ((Offset) -> Unit)? = null,
    val onCanvasLongPress: ((Offset) -> Unit)? = null,
    val onSecondaryTap: ((Offset) -> Unit)? = null,
    val onMarqueeSelect: ((Set<SpatialId>, Rect) -> Unit)? = null,
) {
    /**
     * Shared empty instance; because this is a data class, None.copy(onItemTap = handler) yields a
     * set reporting only item taps.
     */
    companion object {
        /** All-`null`: a canvas reporting nothing. */
        val None: SpatialCanvasInteractions = SpatialCanvasInteractions()
    }
}

/*
 * Runs the caller's DSL on a fresh builder inside remember and returns the built
 * SpatialCanvasInteractions.
 */

/**
 * Remembers a [SpatialCanvasInteractions] configured by [build].
 *
 * The builder runs on first composition and again only when `keys` change (same lifecycle as
 * [androidx.compose.runtime.remember]).
 */
@Composable
fun rememberSpatialCanvasInteractions(
    vararg keys: Any?,
    build: SpatialCanvasInteractionsBuilder.() -> Unit,
): SpatialCanvasInteractions = remember(*keys) {
    // A new builder each time the keys change keeps earlier handlers out of the new result.
    val builder = SpatialCanvasInteractionsBuilder()
    build(builder)
    builder.build()
}
