/*
 * Maps a node size to a detail band index by counting how many ascending Dp thresholds it has
 * reached, and validates the order at construction so indexOf can stop at the first threshold it
 * misses.
 */
package io.github.telsaza.spatial

import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.Dp

/**
 * Ordered size thresholds partitioning a node size into discrete detail bands.
 * `thresholds` is an ascending list of band boundaries; the band of a size is [indexOf].
 * The band depends only on the size and these thresholds, never on other nodes.
 */
@Immutable
public class SpatialDetailBands(private val thresholds: List<Dp>) {
    /**
     * `thresholds` MUST be ascending — [indexOf] walks them in order, so a non-monotonic list
     * would make the returned band an accident of order. Enforced at construction so a
     * misordered list fails loudly, not silently.
     */
    init {
        // Equal neighbours pass, and an empty or single-item list has no pairs, so it is always
        // accepted.
        require(thresholds.zipWithNext().all { (a, b) -> a <= b }) {
            "SpatialDetailBands thresholds must be ascending, got $thresholds"
        }
    }

    /**
     * The zero-based band of a node [size]: count the thresholds the size has met or
     * exceeded, stopping at the first one it falls below. Pure — two nodes of the same
     * size get the same index.
     */
    public fun indexOf(size: Dp): Int {
        var band = 0
        for (t in thresholds) {
            // Equal counts as reached: with thresholds [40.dp, 80.dp], 60.dp passes 40 and stops
            // at 80 for band 1, 80.dp gives 2, below 40.dp gives 0, and an empty list always gives
            // 0.
            if (size < t) break
            band++
        }
        return band
    }
}
