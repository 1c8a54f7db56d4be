package io.github.telsaza.spatial

import androidx.compose.runtime.Immutable

/**
 * Tunes how accepted edges render. The defaults keep an unstyled board looking deliberate.
 *
 * @param bundlingDetourLimit The maximum detour (as a multiple of straight-line span) a
 * bundled route may add before bundling is not attempted.
 * @param gatewayGroupOf Maps a node to a step-lane gateway group name, or `null` when
 * nodes are not grouped.
 */
@Immutable
data class SpatialEdgeRoutingSpec(
    val bundlingDetourLimit: Float = 2f,
    val gatewayGroupOf: ((SpatialId) -> String?)? = null,
    /** Lane spacing for a grouped step-lane detour. */
    val stepLaneSpacing: Float = 24f,
    /** Corner radius applied to the bends of orthogonal polylines. */
    val cornerRadius: Float = 12f,
    /** Bulge ratio of an arc chord. */
    val arcCurvature: Float = 0.2f,
    /** Fraction of the lane depth used as a stub. */
    val stubFraction: Float = 0.75f,
    /** Bundle-trunk width at the source end. */
    val taperStartWidth: Float = 9f,
    /** Bundle-trunk width at the destination end. */
    val taperEndWidth: Float = 1.5f,
    /** Length of the orthogonal stub leaving a port. */
    val portStubLength: Float = 14f,
)
