/*
 * Computes 2D positions for a graph's nodes by running a fixed number of force-simulation rounds
 * over a shared position map. Each round sums repulsion between every node pair, spring forces
 * along edges and a pull toward the centroid into a fresh displacement map, then moves nodes by at
 * most the current temperature, which shrinks every round. Nodes start at their seed position or
 * at a hash-based scatter. The result is then shifted onto the seeds' mean, and when separation is
 * positive it is passed to relaxOverlaps.
 */
package io.github.telsaza.spatial.layout

import androidx.compose.ui.geometry.Offset
import io.github.telsaza.spatial.SpatialId
import kotlin.math.min
import kotlin.math.sqrt

/**
 * A small, dependency-free [SpatialLayout] implementing a Fruchterman–Reingold
 * style force-directed relaxation:
 *
 * - every pair of nodes **repels** (so things spread),
 * - every edge acts as a **spring** pulling connected nodes toward an ideal
 *   length,
 * - a gentle **gravity** toward the centre keeps the graph from drifting away, and
 * - when [separation] is positive, a post-pass removes overlaps using node extents.
 *
 * [repulsion] (the strength of the inter-node push) and [idealEdgeLength] (the
 * preferred edge length) size the empty space, while [gravity] and [separation]
 * decide how tightly the whole system holds together. Pinned nodes stay fixed at
 * the seed position and act as anchors.
 */
class ForceDirectedLayout(
    private val iterations: Int = RELAXATION_ITERATIONS,
    private val idealEdgeLength: Float = 220f,
    private val repulsion: Float? = null,
    private val gravity: Float = 0.04f,
    private val separation: Float = 24f,
) : SpatialLayout {

    override fun layout(
        nodes: List<LayoutNode>,
        edges: List<LayoutEdge>,
        seedPositions: Map<SpatialId, Offset>,
    ): Map<SpatialId, Offset> {
        // Empty input returns early, which also keeps the mean below from dividing by zero.
        if (nodes.isEmpty()) return emptyMap()

        val halfExtents = nodes.associate { it.id to halfExtent(it) }
        val meanHalfExtent = halfExtents.values.sum() / halfExtents.size
        // With idealEdgeLength 220, mean half extent 60 and separation 24, this gives max(220,
        // 144) = 220.
        val minimumCenterSpacing = maxOf(idealEdgeLength, meanHalfExtent * 2f + separation)
        // The scatter area grows with the square root of the node count, so four nodes at spacing
        // 220 get a radius of 440.
        val scatterRadius = minimumCenterSpacing * sqrt(nodes.size.toFloat())
        // The default strength is spacing squared, so at a distance of exactly
        // minimumCenterSpacing the repulsive force is 1.
        val effectiveRepulsion = repulsion ?: (minimumCenterSpacing * minimumCenterSpacing)

        val position = HashMap<SpatialId, Offset>(nodes.size)
        nodes.forEach { node ->
            position[node.id] = seedPositions[node.id] ?: run {
                // Deterministic scatter keyed by id, so the same node always
                // starts in the same place.
                val sx = (hashUnit(node.id.value, 1) - HASH_CENTRE) * scatterRadius
                // A seed always wins over the scatter, and the scatter is centred on the origin.
                val sy = (hashUnit(node.id.value, 2) - HASH_CENTRE) * scatterRadius
                Offset(sx, sy)
            }
        }

        // A lone node has no forces to balance, so it keeps its seed or scatter position even when
        // it is not pinned.
        if (nodes.size == 1) return position

        // Drop edges with unknown endpoints and self-loops.
        val active = edges.filter {
            // An edge whose endpoint is not among the nodes would make getValue throw in the
            // spring loop.
            it.from in position && it.to in position && it.from != it.to
        }

        val minDistance = 12f // floor the distance to avoid singularities
        // For a scatter radius of 440, the first step is capped at 55.
        var temperature = scatterRadius / 8f // caps per-iteration movement
        // After 200 rounds, 0.955^200 is about 1e-4, so the cap shrinks from 55 to roughly 0.006.
        val cooling = 0.955f

        repeat(iterations) {
            // Forces are summed from the positions at the start of the round and applied
            // afterwards, so the order of nodes does not bias the result.
            val displacement = HashMap<SpatialId, Offset>(nodes.size)

            // Many-body repulsion (strength / distance²).
            for (i in nodes.indices) {
                for (j in i + 1 until nodes.size) {
                    val a = nodes[i].id
                    val b = nodes[j].id
                    val delta = position.getValue(a) - position.getValue(b)
                    val distance = maxOf(delta.getDistance(), minDistance)
                    val force = effectiveRepulsion / (distance * distance)
                    // Dividing delta by distance gives the direction from b to a. The equal and
                    // opposite updates below keep the total momentum at zero. Nodes at the same
                    // spot get zero push, because delta is zero.
                    val push = delta / distance * force
                    displacement[a] = (displacement[a] ?: Offset.Zero) + push
                    displacement[b] = (displacement[b] ?: Offset.Zero) - push
                }
            }

            // Edge springs pull connected nodes together when they are farther
            // than the resting length and push them apart when they are closer.
            for (edge in active) {
                val delta = position.getValue(edge.from) - position.getValue(edge.to)
                val distance = maxOf(delta.getDistance(), minDistance)
                // Resting length is at least the ideal edge length and leaves
                // room for both nodes' extents plus the separation.
                val targetDistance = maxOf(
                    idealEdgeLength,
                    halfExtents.getValue(edge.from) + halfExtents.getValue(edge.to) + separation,
                )
                val extension = distance - targetDistance
                // A 320 px edge with a 220 px target and weight 1 gives a force of 100 * 0.08 = 8.
                // Weights are clamped so that no single edge dominates.
                val force = extension * SPRING * edge.weight.coerceIn(0.25f, 3f)
                val pull = delta / distance * force
                // A positive extension moves from toward to and to toward from; a negative one
                // pushes them apart.
                displacement[edge.from] = (displacement[edge.from] ?: Offset.Zero) - pull
                displacement[edge.to] = (displacement[edge.to] ?: Offset.Zero) + pull
            }

            // Gravity toward the centroid keeps disconnected nodes from drifting off.
            if (gravity > 0f) {
                // Pinned nodes count toward the centroid even though they never move.
                val centroid = position.values.reduce { a, b -> a + b } / position.size.toFloat()
                nodes.forEach { node ->
                    val pull = (position.getValue(node.id) - centroid) * gravity
                    displacement[node.id] = (displacement[node.id] ?: Offset.Zero) - pull
                }
            }

            // Apply, clamped by temperature, skipping pinned anchors.
            nodes.forEach { node ->
                if (node.pinned) return@forEach
                val force = displacement[node.id] ?: return@forEach
                val magnitude = force.getDistance()
                // A zero force is skipped so the normalisation below never divides by zero.
                if (magnitude <= 0f) return@forEach
                // The step keeps the force's direction but its length is min(magnitude,
                // temperature).
                val step = force / magnitude * min(magnitude, temperature)
                position[node.id] = position.getValue(node.id) + step
            }

            temperature *= cooling
        }

        // Re-centre the result on the mean of the seed positions, or on the
        // origin when there are no seeds.
        val centroid = position.values.reduce { a, b -> a + b } / position.size.toFloat()
        val anchor = if (seedPositions.isNotEmpty()) {
            seedPositions.values.reduce { a, b -> a + b } / seedPositions.size.toFloat()
        } else {
            Offset.Zero
        }
        // The same shift is applied to every free node, so their relative layout is unchanged.
        val recentre = anchor - centroid
        nodes.forEach { node ->
            if (!node.pinned) {
                position[node.id] = position.getValue(node.id) + recentre
            } else {
                // Pinned anchors stay at their seed position.
                position[node.id] = seedPositions[node.id] ?: position.getValue(node.id)
            }
        }

        // A non-positive separation skips the overlap pass entirely.
        return if (separation <= 0f) position else relaxOverlaps(nodes, position, separation, SETTLE_ITERATIONS)
    }

    private companion object {
        const val RELAXATION_ITERATIONS = 200
        const val SETTLE_ITERATIONS = 96

        // Spring stiffness per unit of extension.
        const val SPRING = 0.08f

        // Centres the unit hash (0..1) around zero.
        const val HASH_CENTRE = 0.5f
    }
}
