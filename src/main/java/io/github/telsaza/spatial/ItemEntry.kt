package io.github.telsaza.spatial

import androidx.compose.runtime.Composable

/**
 * One spatial item: its stable [id] and the content to render.
 */
data class ItemEntry(
    val id: SpatialId,
    val content: @Composable () -> Unit,
)
