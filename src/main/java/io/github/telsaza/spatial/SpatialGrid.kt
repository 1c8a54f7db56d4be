/*
 * Holds the immutable settings for a soft background grid: the distance between marks, their
 * color, and whether the grid is drawn as dots or as lines.
 */
package io.github.telsaza.spatial

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A soft, low-contrast background grid, dotted by default.
 *
 * @property spacing distance between grid lines / dots.
 * @property color the stroke / dot color.
 * @property style [Style.Dots] or [Style.Lines].
 */
@Immutable
data class SpatialGrid(
    val spacing: Dp = 32.dp,
    val color: Color = Color(0x14000000),
    val style: Style = Style.Dots,
) {
    /**
     * Dots is the default; Lines is the other choice, picked through the style property.
     */
    enum class Style { Dots, Lines }
}
