/*
 * Filters an edge list down to edges whose endpoints share a group: the public extension hands
 * each edge to a private predicate, and returns the receiver itself when that predicate drops
 * nothing.
 */
package io.github.telsaza.spatial

/**
 * Within-group routing policy helper: drops the edges that link two different groups.
 *
 * An edge is dropped only when both its [SpatialEdge.from] and [SpatialEdge.to] endpoints resolve
 * (via [groupOf]) to non-null groups that differ. An endpoint that [groupOf] resolves to `null` is
 * treated as ungrouped and the edge is kept. Edges touching an endpoint in [exempt] are always kept.
 *
 * Returns the original list instance when nothing is dropped.
 *
 * @param groupOf resolves an endpoint to its group key, or `null` when the endpoint belongs to no
 * group (the edge is then kept).
 * @param exempt endpoints that bypass the group constraint (always kept).
 */
public fun List<SpatialEdge>.withinGroups(
    groupOf: (SpatialId) -> String?,
    exempt: Set<SpatialId> = emptySet(),
): List<SpatialEdge> {
    if (isEmpty()) return this
    val kept = filter { edge -> stayWithinGroup(edge, groupOf, exempt) }
    // Comparing sizes is enough because filter never adds edges, so equal size means nothing was
    // dropped.
    return if (kept.size == size) this else kept
}

private fun stayWithinGroup(
    edge: SpatialEdge,
    groupOf: (SpatialId) -> String?,
    exempt: Set<SpatialId>,
): Boolean {
    // Exemption is checked first, so an exempt endpoint keeps the edge even across differing
    // groups, and groupOf is not called.
    if (edge.from in exempt || edge.to in exempt) return true
    val fromGroup = groupOf(edge.from) ?: return true
    // Example: groups "a" and null keep the edge, "a" and "a" keep it, "a" and "b" drop it.
    val toGroup = groupOf(edge.to) ?: return true
    return fromGroup == toGroup
}
