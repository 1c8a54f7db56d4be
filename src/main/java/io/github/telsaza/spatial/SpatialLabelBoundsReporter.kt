/*
 * Defines a single-method callback that receives a label's measured size, with a shared no-op
 * default.
 */
package io.github.telsaza.spatial

import androidx.compose.ui.unit.IntSize

/**
 * Reports the measured size of a label entry's content.
 */
public fun interface SpatialLabelBoundsReporter {
    public fun report(size: IntSize)

    public companion object {
        // For callers that need no size reports.
        public val None: SpatialLabelBoundsReporter = SpatialLabelBoundsReporter { }
    }
}
