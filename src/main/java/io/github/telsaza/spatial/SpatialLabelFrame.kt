package io.github.telsaza.spatial

import androidx.compose.runtime.Immutable
import androidx.compose.ui.geometry.Rect

/** A placed label's [rect] together with its [bucketScale]. */
@Immutable
public data class SpatialLabelFrame(
    public val rect: Rect,
    public val bucketScale: Float,
)
