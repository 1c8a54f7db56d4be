package io.github.telsaza.spatial

import androidx.compose.runtime.Immutable

/**
 * Transient UI state for an in-progress connect-drag: the drag's origin [from], the ghost
 * [stroke], and the [onDrop] / [onCancel] handles.
 */
@Immutable
public data class SpatialConnectState(
    val from: SpatialId,
    val stroke: SpatialStroke = SpatialStroke(),
    val onDrop: (target: SpatialId?) -> Unit,
    val onCancel: () -> Unit = {},
)
