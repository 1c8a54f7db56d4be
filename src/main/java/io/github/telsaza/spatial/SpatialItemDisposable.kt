/*
 * A Compose dispose result bound to one item id; disposing it releases the drag only if that id
 * still holds it.
 */
package io.github.telsaza.spatial

import androidx.compose.runtime.DisposableEffectResult

private class SpatialItemDisposable(
    private val state: SpatialCanvasState,
    private val id: SpatialId,
) : DisposableEffectResult {
    override fun dispose() {
        // Clears this item's drag claim when it leaves composition.
        state.releaseDrag(id)
    }
}
