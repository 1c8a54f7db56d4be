package io.github.telsaza.spatial

import androidx.compose.runtime.Immutable
import androidx.compose.ui.geometry.Offset

/**
 * The resolved geometry of one edge.
 *
 * Carries only immutable value data, so an instance can be compared with
 * `equals` and reused across recompositions.
 *
 * @property start the edge's starting anchor.
 * @property end the edge's ending anchor.
 * @property fromCenter the source node's center.
 * @property toCenter the target node's center.
 * @property ported whether this edge uses port-based anchoring.
 */
@Immutable
data class EdgeAnchors(
    val start: Offset,
    val end: Offset,
    val fromCenter: Offset,
    val toCenter: Offset,
    val ported: Boolean,
)
