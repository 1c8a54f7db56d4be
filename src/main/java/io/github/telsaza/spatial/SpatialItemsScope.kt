/*
 * Declares a surface's children as composable blocks keyed by id; implementations supply item, and
 * items turns a collection into item calls in iteration order.
 */
package io.github.telsaza.spatial

import androidx.compose.runtime.Composable

/**
 * Scope for *declaring* the children of a spatial surface.
 *
 * A single [item] call registers one child together with its identity key.
 */
interface SpatialItemsScope {
    /**
     * Declares a single child with identity [id].
     */
    fun item(id: SpatialId, content: @Composable () -> Unit)

    /**
     * Convenience for the common data-driven case: declares one child per element
     * of [items], keyed by [key]. Equivalent to a loop of [item] calls.
     */
    fun <T> items(
        items: Iterable<T>,
        key: (T) -> SpatialId,
        content: @Composable (T) -> Unit,
    ) {
        // Each element's key is computed right away when it is declared, while content(it) is
        // wrapped in a lambda that runs only when the registered block is invoked.
        items.forEach { item(key(it)) { content(it) } }
    }
}
