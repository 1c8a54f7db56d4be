/*
 * Bundles per-edge detour waypoints, per-edge lane indices and per-node bounds into one value
 * keyed by id. Every map defaults to empty, so a plan can hold only what it needs. @Immutable
 * tells Compose that instances do not change after they are built.
 */
package io.github.telsaza.spatial.geometry

import androidx.compose.runtime.Immutable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import io.github.telsaza.spatial.SpatialId

/**
 * An immutable routing **overlay** for the renderer, keyed by [SpatialId].
 *
 * An empty plan ([SpatialRoutingPlan.Empty]) means "no detours, no lanes, no bounds".
 *
 * @property detours per-edge polyline waypoints (world space) forming a detour.
 * @property lanes per-edge swimlane order index.
 * @property bounds per-node routing bound.
 */
@Immutable
data class SpatialRoutingPlan(
    val detours: Map<SpatialId, List<Offset>> = emptyMap(),
    val lanes: Map<SpatialId, Int> = emptyMap(),
    val bounds: Map<SpatialId, Rect> = emptyMap(),
) {
    /**
     * Being a data class, any plan built with no arguments equals Empty.
     */
    companion object {
        /** The empty plan: no detours, lanes or bounds. */
        val Empty: SpatialRoutingPlan = SpatialRoutingPlan()
    }
}
