/*
 * Renders a zoomable, pannable canvas of items joined by edges, and prepares everything its
 * drawing and gesture code needs before handing off to spatialCanvasContent. Item declarations are
 * collected on each composition. Fan indices, port spread, routing plans, emphasis alphas and
 * label anchors are derived from the edges, the style and the canvas state. Derived values live in
 * remember blocks keyed on their inputs and wrapped in derivedStateOf, so they rebuild when a key
 * changes and recompute when the snapshot state they read changes. Values that long-lived gesture
 * handlers read are also wrapped in rememberUpdatedState. Side effects recompute content bounds,
 * feed the appear tracker and move the camera for focus.
 */
package io.github.telsaza.spatial

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

/** Hit tolerance around edges for pointer tests. */
private val EdgeHitTolerance = 18.dp

/** Slack in px around the viewport when culling edges from the draw pass. */
private const val EDGE_DRAW_CULL_SLACK_PX = 64f

/** Dash pattern for dashed edges. */
private val EDGE_DASH_EFFECT = PathEffect.dashPathEffect(floatArrayOf(10f, 8f), 0f)

/** Dash used for the connect-mode thread preview. */
private val CONNECT_THREAD_DASH_EFFECT = PathEffect.dashPathEffect(floatArrayOf(12f, 8f), 0f)

/** Edge shapes handled by the routing plan. */
private val PlannedShapes = setOf(
    SpatialEdgeShape.OrthogonalRounded,
    SpatialEdgeShape.Stepped,
    SpatialEdgeShape.Arc,
    SpatialEdgeShape.Tapered,
    SpatialEdgeShape.EdgePathBundling,
    SpatialEdgeShape.RegionGateway,
)

/** Corner samples per elbow polyline. */
private const val ELBOW_CORNER_SAMPLES = 6

/** Corner samples per detour polyline. */
private const val DETOUR_CORNER_SAMPLES = 4

/** Samples approximating an [SpatialEdgeShape.Arc] sweep. */
private const val ARC_SAMPLES = 24

/** Samples along a tapered edge. */
private const val TAPER_SAMPLES = 24

/** Nominal label aspect ratio (width:height). */
private const val NOMINAL_LABEL_ASPECT = 3f

/** Priority boost applied under emphasis. */
private const val EMPHASIS_PRIORITY_BOOST = 1_000_000f

/**
 * A zoomable, pannable canvas of spatial items connected by edges. Declare
 * content in [items]; control it with [state].
 *
 * @param edges Edges between items (optional).
 * @param style Visual configuration (grid, edge styling).
 * @param interactions Host-provided interaction handlers.
 */
@Composable
fun SpatialCanvas(
    state: SpatialCanvasState,
    edges: List<SpatialEdge> = emptyList(),
    modifier: Modifier = Modifier,
    style: SpatialCanvasStyle = SpatialCanvasStyle(),
    interactions: SpatialCanvasInteractions = SpatialCanvasInteractions.none,
    /** Connect-mode state, or null to disable connecting. */
    connect: SpatialConnectState? = null,
    scrollPolicy: SpatialScrollPolicy = SpatialScrollPolicy.default,
    marquee: SpatialMarqueeState? = null,
    /** How a press-drag on empty canvas behaves. */
    dragMode: SpatialDragMode? = SpatialDragMode.Immediate,
    snapToGrid: Boolean = false,
    dragConstraint: SpatialDragConstraint = SpatialDragConstraint.None,
    /** Paints behind the items. */
    underlay: ((DrawScope, SpatialCanvasState) -> Unit)? = null,
    /** Content for each edge's label (see [SpatialEdgeLabelScope]). */
    edgeLabel: @Composable (SpatialEdgeLabelScope.() -> Unit)? = null,
    /** Decoration applied to item bodies; see [SpatialItemDecoration]. */
    itemDecoration: SpatialItemDecoration? = SpatialCanvasDefaults.itemDecoration(),
    /** How items are placed and appear; see [SpatialPlacementPolicy]. */
    placementPolicy: SpatialPlacementPolicy? = SpatialCanvasDefaults.placementPolicy(),
    /** Focuses the camera on the items when triggered; null disables it. */
    focus: SpatialFocusSpec? = null,
    /** Edge emphasis derived from the selection; see [SpatialEmphasisSpec]. */
    emphasis: SpatialEmphasisSpec = SpatialEmphasisSpec(),
    /** Excentric focus point; see [SpatialExcentricSpec]. */
    excentricFocus: Offset? = null,
    excentric: SpatialExcentricSpec = SpatialExcentricSpec(),
    /** Content shown for the item being dragged; see [SpatialDragCalloutSpec]. */
    dragCallout: (@Composable (SpatialId) -> Unit)? = null,
    /** Spec for [dragCallout]. */
    dragCalloutSpec: SpatialDragCalloutSpec = SpatialDragCalloutSpec(),
    contentDescription: String? = null,
    /** Accessibility description for each item. */
    semanticsDescription: ((SpatialId) -> String)? = { id -> spatialCanvasSemanticsDescription(id) },
    items: SpatialItemsScope.() -> Unit,
) {
    // The collector is not remembered, so the items lambda runs into a fresh ItemsCollector on
    // every recomposition, and entries always reflect the latest declarations.
    val collector = ItemsCollector().apply(items)

    val viewport = state.viewport
    val density = LocalDensity.current
    val grid = style.grid
    val curveBulge = style.curveBulge
    val curveBaseBulgeLocal = style.curveBaseBulge
    // With no grid the spacing is 0f. Otherwise the dp spacing is converted with the current
    // density, so 24.dp at density 2 gives 48f.
    val gridSpacingPx = grid?.let { with(density) { it.spacing.toPx() } } ?: 0f
    // Edge hit tolerance in pixels, for example 18.dp at density 3 gives 54f.
    val edgeHitTolerancePx = with(density) { EdgeHitTolerance.toPx() }

    val scope = rememberCoroutineScope()
    // The same composition-bound scope, so camera coroutines launched through it are cancelled
    // when the canvas leaves composition.
    val cameraScope = scope

    // First-appearance bookkeeping for the appear choreography.
    val appearTracker = remember(state) { SpatialAppearTracker() }

    // Latest values for long-lived gesture handlers.
    val currentInteractions = rememberUpdatedState(interactions)
    // Handlers read these State holders at event time, so a new connect or marquee object is seen
    // without restarting the gesture code.
    val currentConnect = rememberUpdatedState(connect)
    val currentMarquee = rememberUpdatedState(marquee)
    // ── Fan geometry: parallel and opposing edges between the same item
    // pair (see fanIndices). ─────────────────────────────────────────────
    val fanIndexByEdge = remember(edges) { edges.fanIndices() }
    // An empty edge list gives no fan values, so the maximum falls back to 0.
    val maxFanIndex = remember(fanIndexByEdge) { fanIndexByEdge.values.maxOrNull() ?: 0 }
    // ── Port spread (SpatialCanvasStyle.portMinSeparation). ──────────────
    val portMinSeparation = style.portMinSeparation
    // Rebuilt when edges, state or the separation change. Inside, derivedStateOf also recomputes
    // whenever snapshot state read by edgePorts changes, without recomposing this function.
    val edgePortsState = remember(edges, state, portMinSeparation) {
        derivedStateOf { edges.edgePorts(state, style.portMinSeparation) }
    }
    // Handlers get the latest fan map, since fanIndexByEdge is replaced whenever edges change.
    val currentFanIndices = rememberUpdatedState(fanIndexByEdge)

    // ── Routing plans. ─────────────────────────────────────────────────────
    val edgeRouting = style.edgeRouting
    // Keyed on every routing input, including edgePortsState, so a recreated ports state yields a
    // new plan state.
    val routingPlanState =
        remember(
            edges,
            state,
            edgeRouting,
            edgePortsState,
            curveBulge,
            curveBaseBulgeLocal,
            fanIndexByEdge,
        ) {
            // Reading edgePortsState.value here makes port changes flow into the plan through the
            // derived state rather than through recomposition.
            derivedStateOf {
                spatialRoutingPlan(
                    edges,
                    state,
                    edgePortsState.value,
                    edgeRouting,
                    curveBulge,
                    curveBaseBulgeLocal,
                    fanIndexByEdge,
                )
            }
        }

    // These wrap the State objects themselves, because a key change swaps in a new derived state
    // and handlers must follow it.
    val currentPortsState = rememberUpdatedState(edgePortsState)
    val currentRoutingPlanState = rememberUpdatedState(routingPlanState)
    val currentEdgeRouting = rememberUpdatedState(edgeRouting)

    // ── Emphasis: the policy resolves against the current selection. ──────
    val emphasisPolicy = emphasis.policy
    // The selection object is only a remember key. Changes inside it are picked up by the
    // derivedStateOf reads below.
    val selection = state.selection
    // Keyed on edges, policy and selection identity. Within one key set, the policy re-resolves
    // whenever selected items or edges change.
    val resolvedEmphasisState =
        remember(edges, emphasisPolicy, selection) {
            derivedStateOf {
                emphasis.policy.resolve(
                    SpatialEmphasisScope(state.selection.selected, state.selection.selectedEdges, edges),
                )
            }
        }
    // Delegated reading subscribes this composable, so a new resolution recomposes it and
    // refreshes the alphas below.
    val resolvedEmphasis by resolvedEmphasisState
    // One alpha per edge, computed from the resolved emphasis and the spec.
    val edgeEmphasisAlphas =
        edges.rememberEdgeEmphasisAlphas(
            resolvedEmphasis,
            emphasis,
        )

    val currentScrollPolicy = rememberUpdatedState(scrollPolicy)
    // A shared label frame state that the label anchor calculation reads.
    val labelFrameState = state.rememberSpatialLabelFrame()
    // Anchors take the same fan, port and routing inputs as edge drawing, so labels sit on the
    // path that is actually drawn.
    val labelAnchorsState =
        state.rememberSpatialLabelAnchors(
            edges,
            labelFrameState,
            style.edgeLabelStyle,
            curveBulge,
            curveBaseBulgeLocal,
            fanIndexByEdge,
            maxFanIndex,
            edgePortsState,
            edgeRouting,
            routingPlanState,
        )

    // Gesture-local flags that persist across recompositions: whether space is held and whether a
    // pointer pan is in progress.
    val spaceHeld = remember { mutableStateOf(false) }
    val pointerPanActive = remember { mutableStateOf(false) }
    // Null whenever no marquee rectangle is being dragged.
    val marqueeRect = remember { mutableStateOf<Rect?>(null) }
    // Last pointer position, used while connecting.
    val latestPointerSpace = remember { mutableStateOf<Offset?>(null) }
    // The key is a Boolean, so this runs only when connect mode switches on or off, not when a
    // different connect state object is passed.
    LaunchedEffect(connect != null) {
        // Drop the stale pointer position once connect mode goes away.
        if (connect == null) latestPointerSpace.value = null
    }
    // Keyed on the entry count only. Replacing an item with another keeps the count and does not
    // trigger a recompute.
    LaunchedEffect(collector.entries.size) { state.recomputeContentBounds() }
    // List keys compare by content, so a reorder or an id swap at the same count still counts as a
    // change.
    val entryIds = collector.entries.map { it.id }
    // The ids are mapped again inside the effect, giving the same list as the key for the
    // composition that launched it.
    LaunchedEffect(entryIds) { appearTracker.onEntriesChanged(collector.entries.map { it.id }) }
    // Without a focus spec, no camera focus effect exists at all.
    if (focus != null) {
        val focusTargets = collector.entries.map { it.id }
        // The trigger decides what counts as a change. Going from [a] to [a, b] leaves the
        // FirstItems key true, so no refocus happens, but it changes the ItemsChanged key and
        // refocuses.
        val focusKey =
            when (focus.trigger) {
                SpatialFocusTrigger.FirstItems -> focusTargets.isNotEmpty()
                // Any change in the id list restarts the effect, and a changed focus spec restarts
                // it as well.
                SpatialFocusTrigger.ItemsChanged -> focusTargets
            }
        LaunchedEffect(focusKey, focus) {
            // Returning early keeps an empty list, including FirstItems going back to false, from
            // moving the camera.
            if (focusTargets.isEmpty()) return@LaunchedEffect
            // Wait one frame before focusing.
            withFrameNanos { }
            // Focuses the camera on every current item id with the spec's policy, scale and flight
            // settings.
            state.focus(
                focus.policy,
                focus.targetScale,
                focusTargets,
                focus.flightSpec,
            )
        }
    }

    // Share the viewport's reduced-motion setting with descendants.
    CompositionLocalProvider(LocalSpatialReducedMotion provides viewport.reducedMotion) {
        // Arguments are positional, so their order must match the parameter list exactly. Adjacent
        // arguments of the same type would still compile if swapped. Both plain values, used for
        // drawing, and their updated-state wrappers, used by handlers, are passed.
        spatialCanvasContent(
            modifier, contentDescription, style, viewport,
            currentConnect, currentScrollPolicy, cameraScope, state,
            currentInteractions, density, edges, currentMarquee, curveBulge,
            edgeHitTolerancePx, currentFanIndices, currentPortsState,
            curveBaseBulgeLocal, currentEdgeRouting, currentRoutingPlanState,
            interactions, latestPointerSpace, spaceHeld, pointerPanActive,
            marqueeRect, grid, gridSpacingPx, underlay, fanIndexByEdge,
            edgePortsState, edgeEmphasisAlphas, maxFanIndex, edgeRouting,
            routingPlanState, edgeLabel, excentricFocus, labelAnchorsState,
            excentric, dragCallout, dragCalloutSpec, connect, collector,
            dragMode, snapToGrid, dragConstraint, itemDecoration,
            appearTracker, placementPolicy, semanticsDescription, labelFrameState,
            emphasis, resolvedEmphasisState,
        )
    }
}
