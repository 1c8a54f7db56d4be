package io.github.telsaza.spatial

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Tunable geometry and styling for an excentric label overlay.
 *
 * @property radius Radius of the excentric area, in dp.
 * @property maxLabels Maximum number of labels displayed at once.
 * @property gap Gap between a label and the leader line's endpoint, in dp.
 * @property columnOffset Horizontal offset of the label columns, in dp.
 * @property showLens Whether to draw the lens.
 * @property lensColor Color of the lens.
 * @property lensStrokeWidth Stroke width of the lens ring.
 * @property leaderColor Color of the leader line.
 * @property leaderWidth Width of the leader line.
 */
@Immutable
public data class SpatialExcentricSpec(
    val radius: Dp = 96.dp,
    val maxLabels: Int = 8,
    val gap: Dp = 4.dp,
    val columnOffset: Dp = 28.dp,
    val showLens: Boolean = true,
    val lensColor: Color = Color(0x40000000),
    val lensStrokeWidth: Dp = 1.dp,
    val leaderColor: Color = Color(0x59000000),
    val leaderWidth: Dp = 1.dp,
)
