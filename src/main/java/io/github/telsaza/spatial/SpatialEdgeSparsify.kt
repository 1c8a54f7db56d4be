/*
 * Thins an edge list in two passes. scoreScope first builds degrees and degree-ranked neighbour
 * lists, and every edge is scored against them. The top share by score is kept, then a coverage
 * pass rescues edges touching still-uncovered nodes. alphaNeeded turns a neighbour's rank into the
 * share LocalDegree scores from.
 */
package io.github.telsaza.spatial

import kotlin.math.ln
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Prunes [edges] to the relations ranked highest by [score], preserving the
 * original input order.
 *
 * Two phases:
 * 1. Strength-first cut: the top [keepFraction] by [score] survive (ties broken by id).
 * 2. Coverage: any remaining edge with an endpoint not yet covered is kept,
 *    strongest first.
 * `keepFraction >= 1` or at most one edge returns [edges] unchanged and never calls [score].
 */
public fun sparsify(
    edges: List<SpatialEdge>,
    score: SpatialEdgeScore,
    keepFraction: Float,
): List<SpatialEdge> {
    val fraction = keepFraction.coerceIn(0f, 1f)
    // Clamping first makes negative fractions act as 0 and makes values above 1 return early.
    if (fraction >= 1f || edges.size <= 1) return edges

    val scope = scoreScope(edges)
    val scored = edges.map { it to score.score(it, scope) }
        .sortedWith(
            compareByDescending<Pair<SpatialEdge, Float>> { it.second }
                .thenBy { it.first.id.value },
        )

    // Example: 7 edges at 0.5 give 3.5, rounded to 4 kept here; fraction 0 keeps none, leaving
    // everything to coverage.
    val keepCount = (edges.size * fraction).roundToInt().coerceIn(0, edges.size)
    val kept = HashSet<SpatialId>(edges.size)
    val covered = HashSet<SpatialId>(scope.degrees.size)

    for (index in 0 until keepCount) {
        val edge = scored[index].first
        kept.add(edge.id)
        covered.add(edge.from)
        covered.add(edge.to)
    }

    for ((edge, _) in scored) {
        // In score order, the strongest edge touching an uncovered node wins, and it covers both
        // ends, so later edges on those nodes may be dropped.
        if (edge.id !in kept && (edge.from !in covered || edge.to !in covered)) {
            kept.add(edge.id)
            covered.add(edge.from)
            covered.add(edge.to)
        }
    }

    // Filtering the input list rather than scored restores input order; edges sharing an id are
    // kept or dropped together.
    return edges.filter { it.id in kept }
}

/**
 * One incidence pass: per-node degree (self-loops count once) and, for
 * each node, its neighbours ranked highest degree first (id as deterministic
 * tie-break). Both depend on the whole edge list, so they're built here once
 * rather than per [SpatialEdgeScore.score] call.
 */
private fun scoreScope(edges: List<SpatialEdge>): SpatialEdgeScoreScope {
    val degrees = HashMap<SpatialId, Int>()
    val adjacency = HashMap<SpatialId, MutableSet<SpatialId>>()
    for (edge in edges) {
        degrees[edge.from] = (degrees[edge.from] ?: 0) + 1
        adjacency.getOrPut(edge.from) { HashSet() }.add(edge.to)
        // A self-loop is counted and listed once, so its node becomes its own neighbour.
        if (edge.to != edge.from) {
            degrees[edge.to] = (degrees[edge.to] ?: 0) + 1
            adjacency.getOrPut(edge.to) { HashSet() }.add(edge.from)
        }
    }
    val ranking = compareByDescending<SpatialId> { degrees[it] ?: 0 }.thenBy { it.value }
    val neighbours = adjacency.mapValues { (_, set) ->
        set.sortedWith(ranking)
    }
    return SpatialEdgeScoreScope(degrees, neighbours)
}

internal const val HASH_SALT = 24301

private const val ALPHA_QUANTUM = 1e6

/** Fraction of `of`'s attention `towards` owns: 0 for its only/top partner, up to 1 for its least. */
internal fun alphaNeeded(scope: SpatialEdgeScoreScope, of: SpatialId, towards: SpatialId): Float {
    val degree = scope.degrees[of] ?: return 0f
    if (degree <= 1) return 0f // only spoke: the node needs it
    val rank = scope.neighbours[of]?.indexOf(towards) ?: return 0f
    // indexOf gives -1 for an absent neighbour, which also lands here as 0.
    if (rank <= 0) return 0f // top partner: own it
    // Example: degree 4 and rank 1 give ln 2 / ln 4 = 0.5, while rank 3 gives ln 4 / ln 4 = 1.
    val raw = ln((rank + 1).toDouble()) / ln(degree.toDouble())
    // rounded to six decimals
    return ((raw * ALPHA_QUANTUM).roundToLong() / ALPHA_QUANTUM).toFloat()
}
