package io.github.telsaza.spatial

import androidx.compose.runtime.Immutable
import androidx.compose.ui.geometry.Offset

/**
 * The host-owned state of a rubber-band marquee session.
 */
@Immutable
public data class SpatialMarqueeState(
    /** The drag anchor while a band is live; null when idle. */
    public val anchor: Offset? = null,
    /** Called with the anchor at which a band starts. */
    public val onAnchor: (Offset) -> Unit,
)
