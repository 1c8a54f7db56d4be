package io.github.telsaza.spatial

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Appearance of the highlight for a hovered or pressed [SpatialEdge].
 *
 * @param strokeBoost multiplier applied to the edge's base stroke width to derive the highlight width.
 * @param glowColor color of the glow around the highlight line.
 * @param glowWidth width of that glow.
 */
@Immutable
public data class SpatialEdgeHighlightStyle(
    val strokeBoost: Float = 1.8f,
    val glowColor: Color = Color(0xFF3D7BFF),
    val glowWidth: Dp = 6.dp,
)
