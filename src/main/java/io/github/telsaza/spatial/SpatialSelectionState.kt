/*
 * Keeps node and edge selections in two Compose snapshot maps, so composables that read them
 * recompose when they change. Each selection has its own primary id. select replaces or extends
 * the set and makes the id primary. toggle flips membership and picks a new primary when the
 * current one is removed. clear empties both selections together.
 */
package io.github.telsaza.spatial

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Selection state: node and edge selection kept independently, with the primary selection tracked
 * separately for each (selecting a node never replaces an existing edge primary).
 */
@Stable
public class SpatialSelectionState {
    /**
     * Maps with Unit values act as observable sets, and their keys are exposed as selected and
     * selectedEdges.
     */
    private val selectedIds = mutableStateMapOf<SpatialId, Unit>()
    private val selectedEdgeIds = mutableStateMapOf<SpatialId, Unit>()

    public var primary: SpatialId? by mutableStateOf(null)
        private set

    public var primaryEdge: SpatialId? by mutableStateOf(null)
        private set

    public val selected: Set<SpatialId>
        get() = selectedIds.keys

    public val selectedEdges: Set<SpatialId>
        get() = selectedEdgeIds.keys

    public fun isSelected(id: SpatialId): Boolean = selectedIds.containsKey(id)

    public fun isEdgeSelected(id: SpatialId): Boolean = selectedEdgeIds.containsKey(id)

    public fun select(id: SpatialId, additive: Boolean = false) {
        // A non-additive select drops every other node first. An additive select keeps them and
        // only moves primary to id.
        if (!additive) selectedIds.clear()
        selectedIds[id] = Unit
        primary = id
    }

    public fun toggle(id: SpatialId) {
        // remove returns non-null only if id was present, because every value is Unit.
        if (selectedIds.remove(id) != null) {
            // When the removed id was primary, the first remaining key takes over, or null if none
            // are left. That key is not necessarily the most recently selected one.
            if (primary == id) primary = selectedIds.keys.firstOrNull()
        } else {
            selectedIds[id] = Unit
            primary = id
        }
    }

    public fun clearSelected() {
        selectedIds.clear()
        primary = null
    }

    public fun selectEdge(id: SpatialId, additive: Boolean = false) {
        if (!additive) selectedEdgeIds.clear()
        selectedEdgeIds[id] = Unit
        primaryEdge = id
    }

    public fun toggleEdge(id: SpatialId) {
        if (selectedEdgeIds.remove(id) != null) {
            // Uses the same fallback rule as node toggling, so primaryEdge becomes null once no
            // edges remain.
            if (primaryEdge == id) primaryEdge = selectedEdgeIds.keys.firstOrNull()
        } else {
            selectedEdgeIds[id] = Unit
            primaryEdge = id
        }
    }

    public fun clearEdges() {
        selectedEdgeIds.clear()
        primaryEdge = null
    }

    /**
     * Resets node and edge selections and both primaries at once.
     */
    public fun clear() {
        clearSelected()
        clearEdges()
    }
}
