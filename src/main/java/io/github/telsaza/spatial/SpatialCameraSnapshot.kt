package io.github.telsaza.spatial

import androidx.compose.runtime.Immutable
import androidx.compose.ui.geometry.Offset

/**
 * Immutable camera state for persistence. [scale] and [offset] mirror the
 * public viewport fields, while [center] preserves the visible content-space anchor.
 */
@Immutable
public data class SpatialCameraSnapshot(
    val scale: Float,
    val offset: Offset,
    val center: Offset? = null,
    val framed: Boolean = false,
)
