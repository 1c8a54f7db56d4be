package io.github.telsaza.spatial

import androidx.compose.runtime.Immutable

/**
 * The emphasized subject: the ids of the items and edges to keep prominent.
 */
@Immutable
public data class SpatialEmphasis(
    val items: Set<SpatialId> = emptySet(),
    val edges: Set<SpatialId> = emptySet(),
)
