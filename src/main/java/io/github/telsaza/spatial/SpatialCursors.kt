package io.github.telsaza.spatial

import androidx.compose.ui.input.pointer.PointerIcon

/**
 * The crosshair pointer icon used by the canvas.
 */
internal val spatialCrosshairCursor: PointerIcon
    get() = PointerIcon.Crosshair
