package io.github.telsaza.spatial

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Tunable visual parameters for the spatial canvas drawing layer (grid, wire defaults, selection
 * highlight, marquee, label hiding).
 */
@Immutable
data class SpatialCanvasStyle(
    /** Canvas background fill; defaults to `Unspecified`. */
    val background: Color = Color.Unspecified,
    /** `null` hides the grid entirely. */
    val grid: SpatialGrid? = null,
    /** Default wire stroke. */
    val defaultEdgeStroke: SpatialStroke = SpatialStroke(),
    /** Bulge amount for curved edges. Defaults to 28. */
    val curveBulge: Float = 28f,
    /** Tuning for the selected-edge halo. */
    val edgeHighlight: SpatialEdgeHighlightStyle = SpatialEdgeHighlightStyle(),
    /** Size-gated LOD for the built-in default edge labels (see [SpatialEdgeLabelStyle]). */
    val edgeLabelStyle: SpatialEdgeLabelStyle = SpatialEdgeLabelStyle(),
    /** Colors for the rubber-band marquee selection rectangle. */
    val marqueeStyle: SpatialMarqueeStyle = SpatialMarqueeStyle(),
    /**
     * Minimum fraction of a node's width kept between two distinct anchored endpoints
     * sharing one side.
     */
    val portMinSeparation: Float = 0.25f,
    /** Baseline bulge for ordinary default node-to-node edges. */
    val curveBaseBulge: Float = 0f,
    /** Central wire-routing configuration. */
    val edgeRouting: SpatialEdgeRoutingSpec = SpatialEdgeRoutingSpec(),
)
