/*
 * Breaks ties left by an earlier comparator using label priority, so edges with higher priority
 * sort first.
 */
package io.github.telsaza.spatial

private class SpatialEdgeLabelComparator<T>(
    private val thisThenByDescending: Comparator<SpatialEdge<T>>,
    private val labelStyle: SpatialEdgeLabelStyle<T>,
) : Comparator<SpatialEdge<T>> {
    override fun compare(a: SpatialEdge<T>, b: SpatialEdge<T>): Int {
        val previousCompare = thisThenByDescending.compare(a, b)
        return if (previousCompare != 0) {
            previousCompare
        } else {
            // Arguments are swapped: with a at priority 3 and b at 1, compareValues(1, 3) is
            // negative, so a comes first.
            compareValues(labelStyle.priority(b), labelStyle.priority(a))
        }
    }
}
