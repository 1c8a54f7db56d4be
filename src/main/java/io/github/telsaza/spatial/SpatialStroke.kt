/*
 * Describes how one stroke is drawn: its width, color, whether it is dashed and its opacity,
 * defaulting to a solid, fully opaque 1.5 dp line.
 */
package io.github.telsaza.spatial

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Immutable
data class SpatialStroke(
    val width: Dp = 1.5.dp,
    val color: Color = Color(0xFF828282),
    val dashed: Boolean = false,
    val alpha: Float = 1f
)
