/*
 * Wraps another edge comparator and breaks any ties it leaves by id.
 */
package io.github.telsaza.spatial

// Tiebreaker: when the primary comparator returns 0, fall back to edge id
// ascending so the order is fully determined by the input.
internal class ThenByEdgeIdComparator(
    private val previous: Comparator<SpatialEdge>,
) : Comparator<SpatialEdge> {
    override fun compare(a: SpatialEdge, b: SpatialEdge): Int {
        val first = previous.compare(a, b)
        if (first != 0) return first
        // Ids are compared ascending by the natural order of their value.
        return compareValues(a.id.value, b.id.value)
    }
}
