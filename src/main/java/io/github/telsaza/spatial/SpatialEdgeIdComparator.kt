/*
 * Sorts edges by their id's value in natural order.
 */
package io.github.telsaza.spatial

import kotlin.comparisons.compareValues

/**
 * Orders edges by their id.
 */
internal class SpatialEdgeIdComparator : Comparator<SpatialEdge> {
    override fun compare(a: SpatialEdge, b: SpatialEdge): Int = compareValues(a.id.value, b.id.value)
}
