package io.github.telsaza.spatial

import androidx.compose.runtime.Immutable
import androidx.compose.ui.geometry.Offset

/**
 * Describes where an overlay label for a node should be placed.
 *
 * - [center] is the label's center position.
 * - [degrees] is the label's rotation.
 * - [maxWidthPx] is the width budget for the label.
 */
@Immutable
data class LabelAnchor(
    val center: Offset,
    val degrees: Float,
    val maxWidthPx: Float,
)
