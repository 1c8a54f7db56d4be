/*
 * Builds the configuration values that SpatialGraph and its canvas consume: styles, routing, grid,
 * strokes, focus, emphasis, labels and lenses. Most factories give each parameter a default read
 * from a freshly constructed instance of the target type, so omitted arguments match that type's
 * own defaults. Each such default builds one throwaway instance of that type per call. A few
 * factories set their own defaults instead. In style, curveBulge is 28f and background is
 * unspecified. In edgeLabelStyle, both scale thresholds are null. In emphasis, the policy is
 * Neighborhood. In indicationColors, hoverGlow follows ring. Only itemDecoration must run during
 * composition. edgeLabel returns a composable lambda, so it can be called anywhere.
 */
package io.github.telsaza.spatial

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Factory helpers for [SpatialGraph] that provide canvas-appropriate defaults.
 */
object SpatialCanvasDefaults {

    /**
     * Factory for [SpatialCanvasStyle] that provides canvas-appropriate defaults.
     *
     * See [SpatialCanvasStyle] for property documentation.
     *
     * @return Styling configuration with an unspecified background and default values.
     */
    fun style(
        background: Color = Color.Unspecified,
        grid: SpatialGrid? = null,
        defaultEdgeStroke: SpatialStroke = SpatialStroke(),
        curveBulge: Float = 28f,
        edgeHighlight: SpatialEdgeHighlightStyle = SpatialEdgeHighlightStyle(),
        edgeLabelStyle: SpatialEdgeLabelStyle = SpatialEdgeLabelStyle(),
        marqueeStyle: SpatialMarqueeStyle = SpatialMarqueeStyle(),
        portMinSeparation: Float = SpatialCanvasStyle().portMinSeparation,
        curveBaseBulge: Float = SpatialCanvasStyle().curveBaseBulge,
        edgeRouting: SpatialEdgeRoutingSpec = SpatialCanvasStyle().edgeRouting,
    ) = SpatialCanvasStyle(
        background = background,
        grid = grid,
        defaultEdgeStroke = defaultEdgeStroke,
        curveBulge = curveBulge,
        edgeHighlight = edgeHighlight,
        edgeLabelStyle = edgeLabelStyle,
        marqueeStyle = marqueeStyle,
        portMinSeparation = portMinSeparation,
        curveBaseBulge = curveBaseBulge,
        edgeRouting = edgeRouting,
    )

    /**
     * Factory for [SpatialEdgeRoutingSpec]. All parameters optional and default to
     * [SpatialEdgeRoutingSpec]'s own defaults; [gatewayGroupOf] defaults to `null`.
     *
     * ```
     * edgeRouting = SpatialCanvasDefaults.edgeRouting(
     *     gatewayGroupOf = { id -> idToGroup[id] },
     *     cornerRadius = 18f,
     *     arcCurvature = 0.5f,
     * )
     * ```
     */
    fun edgeRouting(
        bundlingDetourLimit: Float = SpatialEdgeRoutingSpec().bundlingDetourLimit,
        gatewayGroupOf: ((SpatialId) -> String)? = null,
        stepLaneSpacing: Float = SpatialEdgeRoutingSpec().stepLaneSpacing,
        cornerRadius: Float = SpatialEdgeRoutingSpec().cornerRadius,
        arcCurvature: Float = SpatialEdgeRoutingSpec().arcCurvature,
        stubFraction: Float = SpatialEdgeRoutingSpec().stubFraction,
        taperStartWidth: Float = SpatialEdgeRoutingSpec().taperStartWidth,
        taperEndWidth: Float = SpatialEdgeRoutingSpec().taperEndWidth,
        portStubLength: Float = SpatialEdgeRoutingSpec().portStubLength,
    ) = SpatialEdgeRoutingSpec(
        bundlingDetourLimit = bundlingDetourLimit,
        gatewayGroupOf = gatewayGroupOf,
        stepLaneSpacing = stepLaneSpacing,
        cornerRadius = cornerRadius,
        arcCurvature = arcCurvature,
        stubFraction = stubFraction,
        taperStartWidth = taperStartWidth,
        taperEndWidth = taperEndWidth,
        portStubLength = portStubLength,
    )

    /**
     * Factory to create viewport insets for offsetting focus or zoom calculations.
     *
     * Insets define a margin inside the viewport where focus or zoom operations should avoid
     * placing elements.
     *
     * Default: Rect(0f, 0f, 0f, 0f) (no insets, use full viewport).
     *
     * @param left Pixels to reserve on the left edge.
     * @param top Pixels to reserve on the top edge.
     * @param right Pixels to reserve on the right edge.
     * @param bottom Pixels to reserve on the bottom edge.
     * @return Configured viewport insets.
     */
    fun viewportInsets(
        left: Float = 0f,
        top: Float = 0f,
        right: Float = 0f,
        bottom: Float = 0f,
    ) = Rect(left, top, right, bottom)

    /**
     * Factory to create grid configuration for canvas pattern rendering.
     *
     * Styles:
     * - **Lines:** Grid lines at intervals
     * - **Dots:** Small dots at grid intersections (default)
     *
     * @param spacing Distance between grid lines/dots; default 32 dp.
     * @param color Grid appearance color and alpha; default = 0x14 alpha black.
     * @param style [SpatialGrid.Style.Lines] for crosshatch lines, or [SpatialGrid.Style.Dots] for
     *   dot pattern; default = Dots.
     * @return Configured grid for [SpatialCanvasStyle.grid].
     */
    fun grid(
        spacing: Dp = 32.dp,
        color: Color = Color(0x14000000),
        style: SpatialGrid.Style = SpatialGrid.Style.Dots,
    ) = SpatialGrid(spacing = spacing, color = color, style = style)

    /**
     * Factory to create stroke styling (width, color, pattern) for edges and paths.
     *
     * Parameters:
     * - **width:** Stroke width in dp.
     * - **color:** Stroke color; alpha channel controls transparency (0xFF = opaque, 0x88 = 50%).
     * - **dashed:** If true, strokes are rendered as dashes.
     * - **alpha:** Multiplicative alpha modulation on top of color alpha.
     *
     * @param width Stroke width in dp; default 1.5 dp.
     * @param color Stroke color with optional alpha; default = grey (0xFF828282).
     * @param dashed Use dash pattern instead of solid line; default false.
     * @param alpha Additional alpha multiplier (0f..1f); default 1f.
     * @return Configured stroke style.
     */
    fun stroke(
        width: Dp = 1.5.dp,
        color: Color = Color(0xFF828282),
        dashed: Boolean = false,
        alpha: Float = 1f,
    ) = SpatialStroke(width = width, color = color, dashed = dashed, alpha = alpha)

    /**
     * Factory for [SpatialMarqueeStyle] — the rubber-band selection rectangle's fill, border, and
     * border width, customizable independently of canvas colors. All parameters optional and
     * default to [SpatialMarqueeStyle]'s own defaults.
     *
     * ```
     * marqueeStyle = SpatialCanvasDefaults.marqueeStyle(
     *     fill = Color(0x2200AEEF),
     *     border = Color(0xFF00AEEF),
     * )
     * ```
     */
    fun marqueeStyle(
        fill: Color = SpatialMarqueeStyle().fill,
        border: Color = SpatialMarqueeStyle().border,
        borderWidth: Dp = SpatialMarqueeStyle().borderWidth,
    ): SpatialMarqueeStyle =
        SpatialMarqueeStyle(fill = fill, border = border, borderWidth = borderWidth)

    /**
     * Factory to create indication colors (selection, hover) for visual feedback.
     *
     * These colors define how selected and hovered items are visually emphasized without
     * customizing the item renderer. Use this factory to match your app's color scheme.
     *
     * For further ring customization, see [itemDecoration].
     *
     * @param ring Color for selection ring stroke; default = [SpatialIndicationColors]'s own ring color.
     * @param hoverGlow Color for hover highlight effect; default = [ring].
     * @return Configured indication colors.
     */
    fun indicationColors(
        ring: Color = SpatialIndicationColors().ring,
        hoverGlow: Color = ring,
    ) = SpatialIndicationColors(ring = ring, hoverGlow = hoverGlow)

    /**
     * Factory to create default item placement policy for new nodes.
     *
     * Default is [SpatialPlacementPolicy.NearConnected] with its own default parameters.
     *
     * @return Placement policy configuration.
     */
    fun placementPolicy(): SpatialPlacementPolicy = SpatialPlacementPolicy.NearConnected()

    /**
     * Factory to create default focus target resolution policy.
     *
     * Configures how focus targets are selected when [SpatialFocusSpec] doesn't specify explicit IDs.
     *
     * @return Focus policy ([SpatialFocusPolicy.NearestToCenter]).
     */
    fun focusPolicy(): SpatialFocusPolicy = SpatialFocusPolicy.NearestToCenter

    /**
     * Factory to create initial focus configuration for scene load.
     *
     * Parameters:
     * - [policy] Selection algorithm for focus targets ([SpatialFocusPolicy.NearestToCenter], etc.)
     * - [trigger] When to apply focus ([SpatialFocusTrigger.FirstItems], etc.)
     * - [targetScale] Fixed zoom level (1.0 = 100%), or null for auto-fit to viewport size
     *
     * @param policy Focus target selection; default [focusPolicy].
     * @param trigger When focus applies; default [SpatialFocusTrigger.FirstItems].
     * @param targetScale Fixed zoom or null for auto-fit; default null.
     * @return Configured focus spec.
     */
    fun focus(
        policy: SpatialFocusPolicy = focusPolicy(),
        trigger: SpatialFocusTrigger = SpatialFocusTrigger.FirstItems,
        targetScale: Float? = null,
    ) = SpatialFocusSpec(policy = policy, trigger = trigger, targetScale = targetScale)

    /**
     * Remembered item decoration that wraps each item in [SpatialDefaultItemDecoration] with the
     * given ring colors, geometry, dimming and emphasis animation.
     */
    @Composable
    fun itemDecoration(
        colors: SpatialIndicationColors = indicationColors(),
        ringWidth: Dp = SpatialDefaultRingWidth,
        outset: Dp = SpatialDefaultRingOutset,
        cornerRadiusFraction: Float = SpatialDefaultCornerRadiusFraction,
        dimmedAlpha: Float = SpatialDefaultDimmedItemAlpha,
        emphasisSpec: AnimationSpec<Float> = SpatialDefaultEmphasisAnimation,
    ): SpatialItemDecoration = remember(
        colors,
        ringWidth,
        outset,
        cornerRadiusFraction,
        dimmedAlpha,
        emphasisSpec,
    ) {
        // The remember call is keyed on all six arguments. The same SpatialItemDecoration instance
        // is therefore returned across recompositions until one argument stops comparing equal,
        // and then a new lambda is built that captures the new values. The lambda itself only
        // forwards the per-item state and content, plus those captured values, to
        // SpatialDefaultItemDecoration. It runs once per decorated item, so no item-specific data
        // is stored in the decoration.
        SpatialItemDecoration { state, content ->
            SpatialDefaultItemDecoration(
                state = state,
                colors = colors,
                ringWidth = ringWidth,
                outset = outset,
                cornerRadiusFraction = cornerRadiusFraction,
                dimmedAlpha = dimmedAlpha,
                emphasisSpec = emphasisSpec,
                content = content,
            )
        }
    }

    /**
     * Factory on [SpatialEmphasisSpec] — how selection/hover de-emphasizes non-prominent items
     * and edges. All parameters optional and default to [SpatialEmphasisSpec]'s own defaults,
     * with [SpatialEmphasisPolicy.Neighborhood] as the policy.
     *
     * ```
     * emphasis = SpatialCanvasDefaults.emphasis(
     *     policy = SpatialEmphasisPolicy.Neighborhood(),
     *     dimmedItemAlpha = 0.15f,
     * )
     * ```
     */
    fun emphasis(
        policy: SpatialEmphasisPolicy = SpatialEmphasisPolicy.Neighborhood(),
        dimmedItemAlpha: Float = SpatialEmphasisSpec().dimmedItemAlpha,
        dimmedEdgeAlpha: Float = SpatialEmphasisSpec().dimmedEdgeAlpha,
        labelsFollowEmphasis: Boolean = SpatialEmphasisSpec().labelsFollowEmphasis,
    ): SpatialEmphasisSpec = SpatialEmphasisSpec(
        policy = policy,
        dimmedItemAlpha = dimmedItemAlpha,
        dimmedEdgeAlpha = dimmedEdgeAlpha,
        labelsFollowEmphasis = labelsFollowEmphasis,
    )

    /**
     * Factory for [SpatialEdgeHighlightStyle] — the visual treatment applied to hovered and
     * selected edges. All parameters optional and default to [SpatialEdgeHighlightStyle]'s own defaults.
     *
     * ```
     * edgeHighlight = SpatialCanvasDefaults.edgeHighlight(
     *     strokeBoost = 3f,
     *     glowColor = Color(0x4400AEEF),
     * )
     * ```
     */
    fun edgeHighlight(
        strokeBoost: Float = SpatialEdgeHighlightStyle().strokeBoost,
        glowColor: Color = SpatialEdgeHighlightStyle().glowColor,
        glowWidth: Dp = SpatialEdgeHighlightStyle().glowWidth,
    ): SpatialEdgeHighlightStyle = SpatialEdgeHighlightStyle(
        strokeBoost = strokeBoost,
        glowColor = glowColor,
        glowWidth = glowWidth,
    )

    /**
     * Factory for [SpatialEdgeLabelStyle] — how edge labels are positioned, stacked, and
     * LOD-hidden. All parameters optional and default to [SpatialEdgeLabelStyle]'s own defaults;
     * [fadeBelowScale] and [hiddenBelowScale] default to `null`.
     *
     * ```
     * edgeLabelStyle = SpatialCanvasDefaults.edgeLabelStyle(
     *     referenceSize = 10.dp,
     * )
     * ```
     */
    fun edgeLabelStyle(
        referenceSize: Dp = SpatialEdgeLabelStyle().referenceSize,
        fadeBelowSize: Dp = SpatialEdgeLabelStyle().fadeBelowSize,
        hiddenBelowSize: Dp = SpatialEdgeLabelStyle().hiddenBelowSize,
        margin: Dp = SpatialEdgeLabelStyle().margin,
        minWidth: Dp = SpatialEdgeLabelStyle().minWidth,
        perpendicularOffset: Dp = SpatialEdgeLabelStyle().perpendicularOffset,
        fanSpacing: Dp = SpatialEdgeLabelStyle().fanSpacing,
        collisionPadding: Dp = SpatialEdgeLabelStyle().collisionPadding,
        budget: SpatialLabelBudget = SpatialEdgeLabelStyle().budget,
        priority: (SpatialEdge) -> Float = SpatialEdgeLabelStyle().priority,
        rotateWithEdge: Boolean = SpatialEdgeLabelStyle().rotateWithEdge,
        fadeBelowScale: Float? = null,
        hiddenBelowScale: Float? = null,
    ): SpatialEdgeLabelStyle = SpatialEdgeLabelStyle(
        referenceSize = referenceSize,
        fadeBelowSize = fadeBelowSize,
        hiddenBelowSize = hiddenBelowSize,
        margin = margin,
        minWidth = minWidth,
        perpendicularOffset = perpendicularOffset,
        fanSpacing = fanSpacing,
        collisionPadding = collisionPadding,
        budget = budget,
        priority = priority,
        rotateWithEdge = rotateWithEdge,
        fadeBelowScale = fadeBelowScale,
        hiddenBelowScale = hiddenBelowScale,
    )

    /**
     * Factory for [SpatialExcentricSpec] — the circular lens and leader-line placement for the
     * lens mode. All parameters optional and default to [SpatialExcentricSpec]'s own defaults.
     *
     * ```
     * val lens = SpatialCanvasDefaults.excentric(gap = 16.dp)
     * ```
     */
    fun excentric(
        radius: Dp = SpatialExcentricSpec().radius,
        maxLabels: Int = SpatialExcentricSpec().maxLabels,
        gap: Dp = SpatialExcentricSpec().gap,
        columnOffset: Dp = SpatialExcentricSpec().columnOffset,
        showLens: Boolean = SpatialExcentricSpec().showLens,
        lensColor: Color = SpatialExcentricSpec().lensColor,
        lensStrokeWidth: Dp = SpatialExcentricSpec().lensStrokeWidth,
        leaderColor: Color = SpatialExcentricSpec().leaderColor,
        leaderWidth: Dp = SpatialExcentricSpec().leaderWidth,
    ): SpatialExcentricSpec = SpatialExcentricSpec(
        radius = radius,
        maxLabels = maxLabels,
        gap = gap,
        columnOffset = columnOffset,
        showLens = showLens,
        lensColor = lensColor,
        lensStrokeWidth = lensStrokeWidth,
        leaderColor = leaderColor,
        leaderWidth = leaderWidth,
    )

    /**
     * Factory for [SpatialEdgeLabelColors] — the background, border, and text colors used by
     * [edgeLabel]'s default chip. All parameters optional and default to
     * [SpatialEdgeLabelColors]'s own defaults.
     *
     * ```
     * val label = SpatialCanvasDefaults.edgeLabel(
     *     text = { "a label" },
     *     colors = SpatialCanvasDefaults.edgeLabelColors(text = Color.Yellow),
     * )
     * ```
     */
    fun edgeLabelColors(
        background: Color = SpatialEdgeLabelColors().background,
        border: Color = SpatialEdgeLabelColors().border,
        text: Color = SpatialEdgeLabelColors().text,
    ): SpatialEdgeLabelColors = SpatialEdgeLabelColors(
        background = background,
        border = border,
        text = text,
    )

    /**
     * Factory for [SpatialEditableLabelColors] — the background, border, and text colors used by
     * editable labels in their display and edit modes. All parameters optional and default to
     * [SpatialEditableLabelColors]'s own defaults.
     *
     * ```
     * val colors = SpatialCanvasDefaults.editableLabelColors(text = Color.Yellow)
     * ```
     */
    fun editableLabelColors(
        background: Color = SpatialEditableLabelColors().background,
        border: Color = SpatialEditableLabelColors().border,
        text: Color = SpatialEditableLabelColors().text,
        editingBackground: Color = SpatialEditableLabelColors().editingBackground,
        editingBorder: Color = SpatialEditableLabelColors().editingBorder,
    ): SpatialEditableLabelColors = SpatialEditableLabelColors(
        background = background,
        border = border,
        text = text,
        editingBackground = editingBackground,
        editingBorder = editingBorder,
    )

    /**
     * The default edge label: renders [text] in a themed chip when non-blank, and emits
     * nothing otherwise.
     *
     * ```
     * SpatialGraph(
     *     edgeLabel = SpatialCanvasDefaults.edgeLabel(
     *         text = { edge -> "a label" },
     *     ),
     * )
     * ```
     *
     * @param text Produces the visible string for a given edge. Return a blank string to hide a
     *   particular edge's label without removing the label slot itself.
     */
    fun edgeLabel(
        text: (SpatialEdge) -> String,
        colors: SpatialEdgeLabelColors = edgeLabelColors(),
        textStyle: TextStyle = TextStyle(fontSize = 12.sp),
    ): @Composable (SpatialEdgeLabelScope) -> Unit = { scope ->
        val content = text(scope.edge)
        if (!content.isBlank()) {
            // The chip is emitted only when text(scope.edge) is not blank. For example, "" or "  "
            // emits nothing, while "a label" emits a chip. The label slot still exists for every
            // edge, so one edge can be hidden without changing the slot. The text function is
            // evaluated on each composition of the label for the current edge. The colors and
            // textStyle were fixed when edgeLabel was called and are shared by every edge's chip.
            SpatialEdgeLabelChip(
                text = content,
                scope = scope,
                colors = colors,
                textStyle = textStyle,
            )
        }
    }
}
