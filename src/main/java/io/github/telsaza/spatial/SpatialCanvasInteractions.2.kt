/*
 * Runs the caller's DSL on a fresh builder inside remember and returns the built
 * SpatialCanvasInteractions.
 */
package io.github.telsaza.spatial

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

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
