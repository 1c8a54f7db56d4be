/*
 * Lays out canvas items at positions held in the state and composes only the entries that fall in
 * view. A side effect gives unplaced entries a position, and a derived state filters entries
 * against the visible rectangle from the viewport's size, scale and offset. During composition the
 * content records the composed ids, and the measure policy reads them by index to store each
 * measured size in the state and center each item on its position. Sizes stored here feed
 * itemBounds, which the next visibility check and placement use.
 */
package io.github.telsaza.spatial

import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import io.github.telsaza.spatial.geometry.SpatialGeometry
import kotlin.math.roundToInt

@Composable
private fun SpatialItemsLayout(
    state: SpatialCanvasState,
    entries: List<ItemEntry>,
    edges: List<SpatialEdge>,
    dragMode: SpatialDragMode,
    snapToGridOnDrop: Boolean,
    gridSpacingPx: Float,
    dragConstraint: SpatialDragConstraint,
    interactions: SpatialCanvasInteractions,
    itemDecoration: SpatialItemDecoration,
    appearTracker: SpatialAppearTracker,
    emphasis: SpatialEmphasis,
    placementPolicy: SpatialPlacementPolicy,
    semanticsDescription: (SpatialId) -> String,
) {
    val viewport = state.viewport
    // Lets the side effect and the derived state read the newest entries list without being
    // recreated when the list changes.
    val currentEntries by rememberUpdatedState(entries)

    // Give every entry that has no position yet a provisional one from the
    // placement policy, then refresh the content bounds if anything was placed.
    SideEffect {
        var changed = false
        for (entry in currentEntries) {
            val id = entry.id
            // Only ids with no position are placed, so existing positions are never overwritten
            // here.
            if (id !in state.positions) {
                val placed = placementPolicy.place(
                    id = id,
                    edges = edges,
                    positions = state.positions,
                    sizes = state.sizes,
                )
                state.setProvisionalPosition(id, placed)
                changed = true
            }
        }
        // Content bounds are recomputed once after the loop, not once per placed entry.
        if (changed) {
            state.recomputeContentBounds()
        }
    }

    // Entries whose bounds intersect the viewport; unmeasured entries are always kept.
    val visibleEntries by remember(state) {
        // Recomputes only when the state it reads changes (viewport size, scale, offset, entries
        // or item bounds), and remember(state) keeps one instance per state object.
        derivedStateOf {
            val viewportSize = viewport.viewportSize
            val visibleRect = SpatialGeometry.visibleSpaceRect(
                viewportWidth = viewportSize.width,
                viewportHeight = viewportSize.height,
                scale = viewport.scale,
                offset = viewport.offset,
            )
            currentEntries.filter { entry ->
                val bounds = state.itemBounds(entry.id)
                // A null bound means the item has not been measured yet; it is composed anyway so
                // that measuring can give it a size.
                bounds == null || SpatialGeometry.isVisible(bounds, visibleRect)
            }
        }
    }

    // Ids of the composed items, index-aligned with the measurables.
    var composedIds: List<SpatialId> = emptyList()
    // Measurables arrive in the order the content emitted them, so index i here matches
    // composedIds[i] set during that composition.
    val measurePolicy = MeasurePolicy { measurables, constraints ->
        val ids = composedIds

        // Measure every item unconstrained and record its measured size.
        val placeables = measurables.map { it.measure(Constraints()) }
        placeables.forEachIndexed { index, placeable ->
            val id = ids[index]
            val measured = IntSize(placeable.width, placeable.height)
            // The size is written only when it differs, so remeasuring at an unchanged size leaves
            // the map untouched.
            if (state.sizes[id] != measured) {
                state.sizes[id] = measured
            }
        }

        // The layout takes the full incoming max constraints, whatever its children measure.
        layout(constraints.maxWidth, constraints.maxHeight) {
            // Center each item on its position.
            placeables.forEachIndexed { index, placeable ->
                val center = state.position(ids[index])
                // For example, a 40x20 item centered at (100, 50) is placed with its top left
                // corner at (80, 40).
                placeable.place(
                    (center.x - placeable.width / 2f).roundToInt(),
                    (center.y - placeable.height / 2f).roundToInt(),
                )
            }
        }
    }

    Layout(
        content = {
            val composedEntries = visibleEntries
            composedIds = composedEntries.map { e -> e.id }
            composedEntries.forEach { entry ->
                key(entry.id) {
                    // Wrapped in key(entry.id), each host keeps its composition state tied to its
                    // id while other entries enter or leave the visible list.
                    SpatialItemHost(
                        id = entry.id,
                        state = state,
                        dragMode = dragMode,
                        snapToGridOnDrop = snapToGridOnDrop,
                        gridSpacingPx = gridSpacingPx,
                        dragConstraint = dragConstraint,
                        interactions = interactions,
                        itemDecoration = itemDecoration,
                        appearTracker = appearTracker,
                        emphasis = emphasis,
                        semanticsDescription = semanticsDescription(entry.id),
                        content = entry.content,
                    )
                }
            }
        },
        measurePolicy = measurePolicy,
    )
}
