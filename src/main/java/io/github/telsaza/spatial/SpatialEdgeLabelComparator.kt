/*
 * Breaks ties left by an earlier comparator using label priority, so edges with higher priority
 * sort first.
 */
package io.github.telsaza.spatial

private class SpatialEdgeLabelComparator(
    private val previous: Comparator<SpatialEdge>,
    private val labelStyle: SpatialEdgeLabelStyle,
) : Comparator<SpatialEdge> {
    override fun compare(a: SpatialEdge, b: SpatialEdge): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) {
            previousCompare
        } else {
            // Arguments are swapped: with a at priority 3 and b at 1, compareValues(1, 3) is
            // negative, so a comes first.
            compareValues(labelStyle.priority(b), labelStyle.priority(a))
        }
    }
}
