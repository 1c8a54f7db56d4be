package io.github.telsaza.spatial

import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Geometry knobs for the drag callout.
 *
 * @property gap the callout's gap.
 * @property minClearance the callout's minimum clearance.
 */
@Immutable
public data class SpatialDragCalloutSpec(
    public val gap: Dp = 8.dp,
    public val minClearance: Dp = 32.dp,
)
