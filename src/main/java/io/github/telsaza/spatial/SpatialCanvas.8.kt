/*
 * Draws edge label widgets as an overlay and places each one in screen space, centred on its
 * anchor. The set of placed labels is a derived state that reads the frame, the anchors and the
 * sizes the composed labels report back. A newly reported size can therefore change which labels
 * are placed on the next pass. The content lambda records the drawn ids in order, and the measure
 * policy pairs them with the measurables by index. Both must follow the same list in the same
 * order. One fade alpha state object is shared by every label's graphics layer.
 */
package io.github.telsaza.spatial

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import kotlin.math.roundToInt

// ---------------------------------------------------------------------------
// Labels
//
// Edge labels are composed as an overlay and placed in screen space by a
// measured Layout pass, each label centred on its anchor. Which labels are
// drawn is derived from the label frame, the anchors and the sizes the labels
// report back once composed.
// ---------------------------------------------------------------------------

/**
 * Composes edge label widgets as an overlay and places each one centred on its
 * anchor via a measured pass.
 *
 * Labels are only composed while they are hit-testable at the current scale and
 * survive placement; each label fades through its own graphics layer.
 */
@Composable
private fun SpatialEdgeLabelsLayout(
    state: SpatialCanvasState,
    edges: List<SpatialEdge>,
    labelStyle: SpatialEdgeLabelStyle,
    frameState: State<SpatialLabelFrame>,
    anchorsState: State<Map<SpatialId, LabelAnchor>>,
    emphasisAlphas: Map<SpatialId, Float>,
    emphasisedEdges: Set<SpatialId>,
    label: @Composable SpatialEdgeLabelScope.() -> Unit,
) {
    val density = LocalDensity.current
    // Driven by the fade driver and read by every label's graphics layer.
    val fadeAlpha = remember { mutableStateOf(1f) }
    SpatialEdgeLabelFadeDriver(state, labelStyle, fadeAlpha)

    // Width budget for labels that have no anchor.
    val minWidthPx = with(density) { labelStyle.minWidth.toPx() }
    // Converted to pixels here, and used as a remember key below. A density change therefore
    // rebuilds the placement derivation.
    val collisionPadding = with(density) { labelStyle.collisionPadding.toPx() }
    val nominalHeightPx = with(density) { labelStyle.referenceSize.toPx() }
    // Size each composed label reports through its bounds reporter; feeds the
    // placement derivation below.
    val drawnSizes = remember { mutableStateMapOf<SpatialId, IntSize>() }
    // Stable per-edge reporters, created once per edge id.
    val reporters = remember { mutableMapOf<SpatialId, SpatialLabelBoundsReporter>() }
    // Whether labels are shown at all at the current viewport scale.
    val hitTestable by remember(labelStyle) {
        // Composition only reacts when this boolean flips, not on every scale change. A new
        // labelStyle builds a fresh derivation.
        derivedStateOf { spatialEdgeLabelHitTestable(state.viewport.scale, labelStyle) }
    }
    // Ids of the labels that survive placement.
    val placed by remember(
        frameState,
        anchorsState,
        labelStyle,
        edges,
        emphasisedEdges,
        collisionPadding,
        nominalHeightPx
    ) {
        // When any remember key changes, a new derivation is built. The state reads inside
        // placeEdgeLabels (frame, anchors, drawnSizes, viewport) then trigger recomputation on
        // their own.
        derivedStateOf {
            // The State holders are passed rather than their values, so the reads happen inside
            // the derivation and are tracked by it.
            placeEdgeLabels(
                frameState,
                anchorsState,
                drawnSizes,
                edges,
                labelStyle,
                state,
                collisionPadding,
                emphasisedEdges,
                nominalHeightPx
            )
        }
    }
    // Compose the placed subset only, and nothing while labels are not hit-testable.
    val drawn = if (hitTestable) {
        // filter keeps the order of edges, and composedIds and the measurables follow that same
        // order.
        edges.filter { it.id in placed }
    } else {
        emptyList()
    }
    // The content lambda runs before the measure policy within the same
    // Layout, so the composed ids are ready when measure pairs them with the
    // measurables.
    var composedIds: List<SpatialId> = emptyList()
    // Rebuilt on every composition, and it reads composedIds as captured from this composition.
    val measurePolicy = object : MeasurePolicy {
        override fun MeasureScope.measure(
            measurables: List<Measurable>,
            constraints: Constraints,
        ): MeasureResult {
            // Each key block emits exactly one Box, so measurable i belongs to ids[i].
            val ids = composedIds
            // Labels are measured without a budget: they size to their content.
            val placeables = measurables.map { it.measure(Constraints()) }
            val resolvedAnchors = anchorsState.value
            // The overlay takes the full incoming maximum size, so anchor coordinates are used
            // directly as placement offsets.
            return layout(constraints.maxWidth, constraints.maxHeight) {
                // A label whose emphasis is at or below 0.01 leaves an empty Box that measures
                // 0x0, so it is skipped here and never placed.
                placeables.forEachIndexed { index, placeable ->
                    if (placeable.width == 0 && placeable.height == 0) return@forEachIndexed
                    val id = ids[index]
                    // A label that has been composed but has no current anchor is measured but not
                    // placed.
                    val anchor = resolvedAnchors[id] ?: return@forEachIndexed
                    // For example, anchor centre (100, 40) and a 61x20 label give x = round(69.5)
                    // = 70 and y = 30.
                    placeable.place(
                        x = (anchor.center.x - placeable.width / 2f).roundToInt(),
                        y = (anchor.center.y - placeable.height / 2f).roundToInt(),
                    )
                }
            }
        }
    }
    Layout(
        content = {
            composedIds = drawn.map { it.id }
            drawn.forEach { edge ->
                key("label:${edge.id}") {
                    // An edge missing from emphasisAlphas is drawn at full emphasis.
                    val labelEmphasisAlpha = emphasisAlphas[edge.id] ?: 1f
                    val anchor = anchorsState.value[edge.id]
                    // Without an anchor, the label is limited to minWidthPx.
                    val maxWidthPx = anchor?.maxWidthPx ?: minWidthPx
                    // reporters is a plain map, not snapshot state, so adding an entry causes no
                    // recomposition. Entries are never removed here.
                    val reporter = reporters.getOrPut(edge.id) {
                        // Tied to the edge, so a reused id gets a fresh reporter.
                        remember(edge) {
                            SpatialLabelBoundsReporter {
                                // A repeated report of the same size does not write to drawnSizes,
                                // so the placement derivation is not invalidated for no change.
                                if (drawnSizes[edge.id] != it) {
                                    drawnSizes[edge.id] = it
                                }
                            }
                        }
                    }
                    val modifier =
                        Modifier.testTag(SpatialTestTags.edgeLabel(edge.id))
                    // The layer lambda is rebuilt only when the emphasis alpha or the anchor
                    // changes. fadeAlpha is the same state object for the whole lifetime of this
                    // composable.
                    val layerBlock = remember<GraphicsLayerScope.() -> Unit>(labelEmphasisAlpha, anchor) {
                        {
                            applyEdgeLabelLayer(
                                fadeAlpha = fadeAlpha,
                                labelEmphasisAlpha = labelEmphasisAlpha,
                                anchor = anchor,
                                scope = this,
                            )
                        }
                    }
                    Box(
                        modifier
                            .graphicsLayer(layerBlock)
                    ) {
                        // Labels with (almost) no emphasis are not composed.
                        if (labelEmphasisAlpha > 0.01f) {
                            // Makes this edge's reporter available to the label content through
                            // localSpatialLabelBounds.
                            CompositionLocalProvider(
                                localSpatialLabelBounds provides reporter
                            ) {
                                // The width limit is either the anchor's maxWidthPx or minWidthPx,
                                // as chosen above.
                                SpatialEdgeLabelContent(
                                    label = label,
                                    edge = edge,
                                    density = density,
                                    maxWidthPx = maxWidthPx,
                                )
                            }
                        }
                    }
                }
            }
        },
        measurePolicy = measurePolicy,
    )
}
