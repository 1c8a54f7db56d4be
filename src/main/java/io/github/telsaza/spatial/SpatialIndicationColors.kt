package io.github.telsaza.spatial

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Colors used by spatial indication.
 *
 * - [ring] tints the selected node's ring.
 * - [hoverGlow] is the hover tint; defaults to [ring].
 */
@Immutable
data class SpatialIndicationColors(
    val ring: Color = Color(0xFF3D7BFF),
    val hoverGlow: Color = ring,
)
