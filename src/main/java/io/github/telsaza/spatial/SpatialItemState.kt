/*
 * Bundles an item's selection, hover, drag, appearance and emphasis flags, and builds that bundle
 * from a selection state plus an optional emphasis. deriveSpatialItemState asks the selection
 * about the id once and maps the emphasis to one of three levels.
 */
package io.github.telsaza.spatial

import androidx.compose.runtime.Immutable

/** Semantic item status exposed to [SpatialItemDecoration]. */
@Immutable
data class SpatialItemState(
    val selected: Boolean = false,
    val primary: Boolean = false,
    val hovered: Boolean = false,
    val dragging: Boolean = false,
    val appearing: Boolean = false,
    val emphasis: SpatialItemEmphasis = SpatialItemEmphasis.Neutral,
)

internal fun deriveSpatialItemState(
    id: SpatialId,
    selection: SpatialSelectionState,
    hovered: Boolean,
    dragging: Boolean,
    appearing: Boolean,
    emphasis: SpatialEmphasis? = null,
): SpatialItemState {
    val selected = selection.isSelected(id)

    return SpatialItemState(
        selected = selected,
        primary = selection.primary == id,
        hovered = hovered,
        dragging = dragging,
        appearing = appearing,
        emphasis =
            when {
                // With no emphasis, every item stays Neutral, even when it is selected.
                emphasis == null -> SpatialItemEmphasis.Neutral
                // A selected item is Emphasised even when it is not in emphasis.items; for
                // example, with items {a}, a selected b is Emphasised and an unselected c is
                // Dimmed.
                selected || id in emphasis.items -> SpatialItemEmphasis.Emphasised
                else -> SpatialItemEmphasis.Dimmed
            },
    )
}
