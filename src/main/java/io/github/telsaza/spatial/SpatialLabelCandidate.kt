package io.github.telsaza.spatial

import androidx.compose.runtime.Immutable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

/**
 * A label candidate: an [id], its [anchor] position, its [size] and its [priority].
 */
@Immutable
public data class SpatialLabelCandidate(
    public val id: SpatialId,
    public val anchor: Offset,
    public val size: Size,
    public val priority: Float,
)
