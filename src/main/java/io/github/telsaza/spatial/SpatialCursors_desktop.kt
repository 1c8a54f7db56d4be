package io.github.telsaza.spatial

import androidx.compose.ui.input.pointer.PointerIcon
import java.awt.Cursor

/**
 * Desktop grab cursor, backed by the AWT move cursor.
 */
internal val spatialGrabCursor: PointerIcon = PointerIcon(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR))
