/*
 * Holds the shared canvas state: item center positions, a provisional flag per id, measured sizes,
 * the current drag owner and a touch-contact tracker. Public position setters commit values and
 * clear the provisional flag, while setProvisionalPosition stages a value and sets it. Bulk
 * updates, removals and clears also recompute the union of item bounds and push it to the
 * viewport. Single-position setters leave content bounds unchanged until one of those calls runs.
 */
package io.github.telsaza.spatial

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntSize

@Stable
class SpatialCanvasState(
    val viewport: SpatialViewportState,
    val selection: SpatialSelectionState,
) {
    /**
     * Canvas-space centers keyed by id; itemBounds treats each entry as the middle of the item's
     * measured size.
     */
    private val _positions = mutableStateMapOf<SpatialId, Offset>()
    /**
     * Used as a set: a key marks its position as staged, and the Unit values carry nothing.
     */
    private val _provisional = mutableStateMapOf<SpatialId, Unit>()
    internal val sizes: SnapshotStateMap<SpatialId, IntSize> = mutableStateMapOf()
    // Id of the item currently being dragged, if any.
    internal val draggingItem: MutableState<SpatialId?> = mutableStateOf(null)
    internal val touchContact = SpatialTouchContactTracker()

    val positions: Map<SpatialId, Offset> get() = _positions

    val provisionalPositions: Set<SpatialId> get() = _provisional.keys

    /** Positions of all items that are not provisional. */
    val settledPositions: Map<SpatialId, Offset>
        get() = if (_provisional.isEmpty()) {
            // Returns a copy, so callers get a snapshot instead of the live state map.
            _positions.toMap()
        } else {
            _positions.filterKeys { it !in _provisional }
        }

    fun isProvisional(id: SpatialId): Boolean = _provisional.containsKey(id)

    /**
     * Clears [id]'s live-drag claim if it currently holds it.
     */
    internal fun releaseDrag(id: SpatialId) {
        if (draggingItem.value == id) draggingItem.value = null
    }

    // Measured sizes of items, keyed by id.
    val itemSizes: Map<SpatialId, IntSize> get() = sizes

    /**
     * Unknown ids read as the origin, so callers cannot tell a missing item from one placed at
     * zero.
     */
    fun position(id: SpatialId): Offset = _positions[id] ?: Offset.Zero

    fun setPosition(id: SpatialId, at: Offset) {
        _positions[id] = at
        // A committed position ends any provisional status for the id.
        _provisional.remove(id)
    }

    /** Stages [at] and marks [id] as provisional. */
    internal fun setProvisionalPosition(id: SpatialId, at: Offset) {
        _positions[id] = at
        _provisional[id] = Unit
    }

    fun setPositions(all: Map<SpatialId, Offset>) {
        _positions.putAll(all)
        // Skips the removal loop entirely when nothing is provisional.
        if (_provisional.isNotEmpty()) all.keys.forEach(_provisional::remove)
        recomputeContentBounds()
    }

    fun removePosition(id: SpatialId) {
        // Bounds are recomputed only when an entry actually existed.
        if (_positions.remove(id) != null) {
            _provisional.remove(id)
            recomputeContentBounds()
        }
    }

    fun clearPositions() {
        _positions.clear()
        _provisional.clear()
        recomputeContentBounds()
    }

    /** Canvas-space bounds of [id], or null if its position or measured size is unknown. */
    fun itemBounds(id: SpatialId): Rect? {
        val center = _positions[id] ?: return null
        val size = sizes[id] ?: return null
        // Integer sizes become floats, so odd widths split evenly: width 101 at center x 50 gives
        // left -0.5 and right 100.5.
        val halfW = size.width / 2f
        val halfH = size.height / 2f
        return Rect(center.x - halfW, center.y - halfH, center.x + halfW, center.y + halfH)
    }

    /** Unions the bounds of all items with a known size and pushes the result to the viewport. */
    internal fun recomputeContentBounds() {
        var bounds: Rect? = null
        for (id in _positions.keys) {
            // Items without a measured size are left out of the union.
            val item = itemBounds(id) ?: continue
            bounds = bounds?.let {
                Rect(
                    minOf(it.left, item.left), minOf(it.top, item.top),
                    maxOf(it.right, item.right), maxOf(it.bottom, item.bottom),
                )
            } ?: item
        }
        // With no measurable items, the viewport receives a zero rect.
        viewport.contentBounds = bounds ?: Rect.Zero
    }
}
