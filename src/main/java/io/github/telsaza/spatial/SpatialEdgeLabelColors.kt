package io.github.telsaza.spatial

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Colors of an edge's text-label chip: the fill behind the text, its border, and the label text.
 */
@Immutable
data class SpatialEdgeLabelColors(
    val background: Color = Color(0xFFFFFFFF),
    val border: Color = Color(0xFFD9D3C7),
    val text: Color = Color(0xFF33302A),
)
