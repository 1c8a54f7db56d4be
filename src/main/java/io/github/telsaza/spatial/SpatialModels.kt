/*
 * Rounds offsets to the nearest grid intersection so positions can be snapped.
 */
package io.github.telsaza.spatial

import androidx.compose.ui.geometry.Offset
import kotlin.math.round

/**
 * Snap [position] to a square grid of cell size [spacingPx] (canvas px). A non-positive
 * spacing returns the position unchanged. Rounds each axis to the nearest grid line.
 */
fun snapToGrid(position: Offset, spacingPx: Float): Offset {
    if (spacingPx <= 0f) return position
    // Ties round to even: with spacing 10, both 15 and 25 snap to 20.
    fun snap(v: Float) = round(v / spacingPx) * spacingPx
    return Offset(snap(position.x), snap(position.y))
}
