/*
 * Maps a selection to a set of items and edges to emphasize, with one built-in policy that
 * emphasizes nothing and one that grows the selection by breadth-first search over the edge list.
 * Neighborhood collects seed items, expands them hop by hop, then keeps every edge whose two
 * endpoints were both reached.
 */
package io.github.telsaza.spatial

/**
 * Resolves an [SpatialEmphasis] from the current [SpatialEmphasisScope]
 * (typically the selection). Return `null` to emphasize nothing.
 */
public fun interface SpatialEmphasisPolicy {
    public fun resolve(scope: SpatialEmphasisScope): SpatialEmphasis?

    public companion object {
        /** Nothing is emphasized. */
        public val None: SpatialEmphasisPolicy = SpatialEmphasisPolicy { null }

        /**
         * Emphasizes the selection plus everything connected to it within [depth]
         * edge hops: neighbors, their neighbors, and so on. Selecting an edge
         * seeds its two endpoints.
         */
        public fun Neighborhood(depth: Int = 1): SpatialEmphasisPolicy = SpatialEmphasisPolicy { scope ->
            val seeds = buildSet {
                addAll(scope.selectedItems)
                if (scope.selectedEdges.isNotEmpty()) {
                    scope.edges.forEach { edge ->
                        if (edge.id in scope.selectedEdges) {
                            add(edge.from)
                            add(edge.to)
                        }
                    }
                }
            }
            if (seeds.isEmpty()) {
                null
            } else {
                val reached = HashSet(seeds)
                var frontier: Set<SpatialId> = seeds
                // Each round grows only from ids added the round before. On chain A-B-C-D seeded
                // at A with depth 2, round one reaches B and round two reaches C, so D stays out.
                // A negative depth acts as 0.
                repeat(depth.coerceAtLeast(0)) {
                    if (frontier.isEmpty()) return@repeat
                    val next = HashSet<SpatialId>()
                    for (edge in scope.edges) {
                        val fromHit = edge.from in frontier
                        val toHit = edge.to in frontier
                        if (fromHit && edge.to !in reached) next += edge.to
                        if (toHit && edge.from !in reached) next += edge.from
                    }
                    reached += next
                    frontier = next
                }
                val edges = HashSet(scope.selectedEdges)
                for (edge in scope.edges) {
                    // This also keeps edges the search never walked, such as one joining two
                    // neighbors of the seed.
                    if (edge.from in reached && edge.to in reached) edges += edge.id
                }
                SpatialEmphasis(items = reached, edges = edges)
            }
        }
    }
}
