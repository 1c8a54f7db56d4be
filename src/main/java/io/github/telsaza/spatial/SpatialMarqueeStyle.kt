package io.github.telsaza.spatial

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Visual style of the selection rectangle drawn while a marquee (rubber-band) selection is in
 * progress. Override the fill/border to match your app's theme.
 */
@Immutable
data class SpatialMarqueeStyle(
    val fill: Color = Color(0x293D7BFF),
    val border: Color = Color(0xFF3D7BFF),
    val borderWidth: Dp = 1.dp,
)
