/*
 * Supplies the ranking sparsify uses to choose edges, plus three ready scorers; each is called
 * once per edge with a scope built once from the whole edge list.
 */
package io.github.telsaza.spatial

import io.github.telsaza.spatial.layout.hashUnit

/** Scores edges for [sparsify]; higher scores are kept first. */
public fun interface SpatialEdgeScore {
    public fun score(edge: SpatialEdge, scope: SpatialEdgeScoreScope): Float

    public companion object {
        /** All edges score equally; ranking falls back to id. */
        public val Uniform: SpatialEdgeScore = SpatialEdgeScore { _, _ -> 1f }

        /**
         * Local Degree: one minus the smaller of the two endpoints' neighbour-rank
         * shares, so an edge to a top-ranked neighbour of either endpoint scores highest.
         */
        public val LocalDegree: SpatialEdgeScore = SpatialEdgeScore { edge, scope ->
            val fromSide = alphaNeeded(scope, edge.from, edge.to)
            val toSide = alphaNeeded(scope, edge.to, edge.from)
            // Taking the smaller share gives 1 when the edge is the top or only neighbour of
            // either endpoint; shares 0.5 and 0 give 1.
            1f - minOf(fromSide, toSide)
        }

        /** Deterministic spread; no structural intent. */
        public val Hashed: SpatialEdgeScore = SpatialEdgeScore { edge, _ -> hashUnit(edge.id.value, HASH_SALT) }
    }
}
