/*
 * Decides where a node that appears after layout has run should go in world space. Origin always
 * returns zero. NearConnected collects the new node's already placed neighbours from the edge list
 * and averages their positions. If it has no placed neighbour, it picks an id-derived point around
 * the origin instead. Either way it then adds a fixed-length offset whose direction comes from the
 * id.
 */
package io.github.telsaza.spatial

import androidx.compose.runtime.Immutable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import io.github.telsaza.spatial.layout.hashUnit
import kotlin.math.cos
import kotlin.math.sin

/**
 * How to place a node that is added to the graph (or revealed) AFTER layout has already run.
 */
public fun interface SpatialPlacementPolicy {

    /**
     * @param id the new node's id (also used as a deterministic seed for jitter).
     * @param edges the graph edges, so the policy can locate [id]'s neighbours.
     * @param positions the current layout (existing nodes).
     * @param sizes the measured node sizes.
     * @return the world position to place the new node at.
     */
    public fun place(
        id: String,
        edges: List<SpatialEdge>,
        positions: Map<SpatialId, Offset>,
        sizes: Map<SpatialId, IntSize>,
    ): Offset

    /** Places every new node at the world origin. */
    public object Origin : SpatialPlacementPolicy {
        override fun place(
            id: String,
            edges: List<SpatialEdge>,
            positions: Map<SpatialId, Offset>,
            sizes: Map<SpatialId, IntSize>,
        ): Offset = Offset.Zero
    }

    /**
     * Places a new node near the centroid of the neighbours it connects to, with a small
     * deterministic jitter to avoid a perfect overlap. When the node has no placed neighbour yet,
     * it is scattered within [scatterRadius] of the origin.
     */
    @Immutable
    public data class NearConnected(
        /** Small deterministic offset so a node doesn't overlap its neighbour exactly. */
        private val jitter: Float = 28f,
        /** Scatter range used when no placed neighbour exists yet. */
        private val scatterRadius: Float = 240f,
    ) : SpatialPlacementPolicy {

        /**
         * The result depends only on id, edges and positions, so placing the same node against the
         * same layout always gives the same point.
         */
        override fun place(
            id: String,
            edges: List<SpatialEdge>,
            positions: Map<SpatialId, Offset>,
            sizes: Map<SpatialId, IntSize>,
        ): Offset {
            val neighbours = edges
                .mapNotNull { edge ->
                    when (SpatialId(id)) {
                        // An edge counts in either direction. A duplicate edge adds that neighbour
                        // twice, which pulls the centroid toward it. Neighbours missing from
                        // positions are then dropped.
                        edge.from -> edge.to
                        edge.to -> edge.from
                        else -> null
                    }
                }
                .mapNotNull { positions[it] }

            val base = if (neighbours.isNotEmpty()) {
                // This is the plain mean of the neighbour positions. For example, neighbours at
                // (0,0) and (100,50) give a base of (50,25). The isNotEmpty guard keeps reduce
                // from ever running on an empty list.
                neighbours.reduce { a, b -> a + b } / neighbours.size.toFloat()
            } else {
                // Each hashUnit result has 0.5 subtracted and is doubled, then multiplied by
                // scatterRadius.
                Offset(
                    x = (hashUnit(id, SCATTER_SALT_X) - 0.5f) * 2f * scatterRadius,
                    y = (hashUnit(id, SCATTER_SALT_Y) - 0.5f) * 2f * scatterRadius,
                )
            }

            val angle = hashUnit(id, JITTER_SALT_ANGLE) * TAU
            // The jitter vector always has length jitter, so the node sits exactly that far from
            // base in an id-dependent direction. A jitter of 0 returns base unchanged.
            return base + Offset(cos(angle) * jitter, sin(angle) * jitter)
        }

        private companion object {
            const val TAU = (2.0 * Math.PI).toFloat()
            /**
             * The salts are distinct so that the x, y and angle values drawn for one id are
             * separate hashUnit inputs.
             */
            const val SCATTER_SALT_X = 41
            const val SCATTER_SALT_Y = 43
            const val JITTER_SALT_ANGLE = 47
        }
    }
}
