package io.github.telsaza.spatial.layout

import androidx.compose.ui.geometry.Size
import io.github.telsaza.spatial.SpatialId

/**
 * A node fed to a [SpatialLayout] -- pure data, no positions, no semantics.
 *
 * @property id Stable identifier.
 * @property size Measured size.
 * @property pinned Whether the node is fixed in place.
 * @property group Optional grouping key used by grouped layouts to cluster related
 *   nodes together.
 * @property order Optional ordering hint honoured by sequential layouts (e.g. a grid).
 *   Nodes with equal order fall back to id ordering; nodes without one sort last.
 */
data class LayoutNode(
    val id: SpatialId,
    val size: Size = Size(120f, 80f),
    val pinned: Boolean = false,
    val group: String? = null,
    val order: Float? = null,
)
