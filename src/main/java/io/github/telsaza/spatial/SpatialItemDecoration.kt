/*
 * Defines a composable wrapper that gets an item's derived state and draws around that item's
 * content.
 */
package io.github.telsaza.spatial

import androidx.compose.runtime.Composable

/**
 * Semantic decoration around a spatial item.
 */
fun interface SpatialItemDecoration {
    @Composable
    operator fun invoke(
        state: SpatialItemState,
        content: @Composable () -> Unit,
    )

    companion object {
        // Renders the content unchanged and ignores the state.
        val None: SpatialItemDecoration =
            SpatialItemDecoration { _, content -> content() }
    }
}
