package io.github.telsaza.spatial

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/** Visual tokens for [SpatialEditableLabel]. */
@Immutable
public data class SpatialEditableLabelColors(
    public val background: Color = Color.White,
    public val border: Color = Color(0xFFD9D3C7),
    public val text: Color = Color(0xFF33302A),
    public val editingBackground: Color = Color.White,
    public val editingBorder: Color = Color(0xFF3D7BFF),
)
