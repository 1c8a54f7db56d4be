/*
 * Sorts edges with emphasised ids first; edges within either group compare equal.
 */
package io.github.telsaza.spatial

/**
 * Orders emphasised edges before the others.
 */
internal class EmphasisDescendingComparator(
    private val emphasised: Set<SpatialId>,
) : Comparator<SpatialEdge> {
    /**
     * The arguments are swapped because false sorts before true: if only a is emphasised, the
     * result is negative.
     */
    override fun compare(a: SpatialEdge, b: SpatialEdge): Int =
        compareValues(b.id in emphasised, a.id in emphasised)
}
