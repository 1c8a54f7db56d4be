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

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import io.github.telsaza.spatial.geometry.SpatialEdgeCulling
import io.github.telsaza.spatial.geometry.SpatialEdgeRouting
import io.github.telsaza.spatial.geometry.SpatialGeometry
import io.github.telsaza.spatial.geometry.SpatialPorts
import io.github.telsaza.spatial.geometry.SpatialRoutingPlan
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.round
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Default accessibility description of an item: its id. */
private fun spatialCanvasSemanticsDescription(id: SpatialId): String = "Item ${id.value}"

/** Hit tolerance around edges for pointer tests. */
private val EdgeHitTolerance = 18.dp

/** Slack in px around the viewport when culling edges from the draw pass. */
internal const val EDGE_DRAW_CULL_SLACK_PX = 64f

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
internal const val NOMINAL_LABEL_ASPECT = 3f

/** Priority boost applied under emphasis. */
internal const val EMPHASIS_PRIORITY_BOOST = 1_000_000f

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
    interactions: SpatialCanvasInteractions = SpatialCanvasInteractions.None,
    /** Connect-mode state, or null to disable connecting. */
    connect: SpatialConnectState? = null,
    scrollPolicy: SpatialScrollPolicy = SpatialScrollPolicy.default,
    marquee: SpatialMarqueeState? = null,
    /** How a press-drag on empty canvas behaves. */
    dragMode: SpatialDragMode = SpatialDragMode.Immediate,
    snapToGrid: Boolean = false,
    dragConstraint: SpatialDragConstraint = SpatialDragConstraint.None,
    /** Paints behind the items. */
    underlay: ((DrawScope, SpatialCanvasState) -> Unit)? = null,
    /** Content for each edge's label (see [SpatialEdgeLabelScope]). */
    edgeLabel: @Composable (SpatialEdgeLabelScope.() -> Unit)? = null,
    /** Decoration applied to item bodies; see [SpatialItemDecoration]. */
    itemDecoration: SpatialItemDecoration = SpatialCanvasDefaults.itemDecoration(),
    /** How items are placed and appear; see [SpatialPlacementPolicy]. */
    placementPolicy: SpatialPlacementPolicy = SpatialCanvasDefaults.placementPolicy(),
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
    val curveBaseBulge = style.curveBaseBulge
    // With no grid the spacing is 0f. Otherwise the dp spacing is converted with the current
    // density, so 24.dp at density 2 gives 48f.
    val gridSpacingPx = grid?.let { with(density) { it.spacing.toPx() } } ?: 0f
    // Edge hit tolerance in pixels, for example 18.dp at density 3 gives 54f.
    val edgeHitTolerancePx = with(density) { EdgeHitTolerance.toPx() }

    // A composition-bound scope, so camera coroutines launched through it are cancelled when the
    // canvas leaves composition.
    val cameraScope = rememberCoroutineScope()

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
    val fanIndexByEdge = remember(edges) { fanIndices(edges) }
    // An empty edge list gives no fan values, so the maximum falls back to 0.
    val maxFanIndex = remember(fanIndexByEdge) { fanIndexByEdge.values.maxOrNull() ?: 0 }
    // ── Port spread (SpatialCanvasStyle.portMinSeparation). ──────────────
    val portMinSeparation = style.portMinSeparation
    // Rebuilt when edges, state or the separation change. Inside, derivedStateOf also recomputes
    // whenever snapshot state read by edgePorts changes, without recomposing this function.
    val edgePortsState = remember(edges, state, portMinSeparation) {
        derivedStateOf { edgePorts(edges, state, style.portMinSeparation) }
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
            curveBaseBulge,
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
                    curveBaseBulge,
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
        rememberEdgeEmphasisAlphas(
            edges,
            resolvedEmphasis,
            emphasis,
        )

    val currentScrollPolicy = rememberUpdatedState(scrollPolicy)
    // A shared label frame state that the label anchor calculation reads.
    val labelFrameState = rememberSpatialLabelFrame(state)
    // Anchors take the same fan, port and routing inputs as edge drawing, so labels sit on the
    // path that is actually drawn.
    val labelAnchorsState =
        rememberSpatialLabelAnchors(
            state,
            edges,
            labelFrameState,
            style.edgeLabelStyle,
            curveBulge,
            curveBaseBulge,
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
    // List keys compare by content, so a reorder or an id swap at the same count still counts as a
    // change.
    val entryIds = collector.entries.map { it.id }
    // Keyed on the entry ids, so replacing an item with another at the same count recomputes too.
    LaunchedEffect(entryIds) { state.recomputeContentBounds() }
    // Fed during composition, so the item hosts composed below already see a new id as appearing.
    remember(entryIds) { appearTracker.onEntriesChanged(entryIds) }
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
            // Wait until the viewport is measured, so the focus centres on its real size.
            snapshotFlow { viewport.viewportSize }.first { it != IntSize.Zero }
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
        SpatialCanvasContent(
            modifier, contentDescription, style, viewport,
            currentConnect, currentScrollPolicy, cameraScope, state,
            currentInteractions, density, edges, currentMarquee, curveBulge,
            edgeHitTolerancePx, currentFanIndices, currentPortsState,
            curveBaseBulge, currentEdgeRouting, currentRoutingPlanState,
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

/*
 * Lays out canvas items at positions held in the state and composes only the entries that fall in
 * view. A side effect gives unplaced entries a position, and a derived state filters entries
 * against the visible rectangle from the viewport's size, scale and offset. During composition the
 * content records the composed ids, and the measure policy reads them by index to store each
 * measured size in the state and center each item on its position. Sizes stored here feed
 * itemBounds, which the next visibility check and placement use.
 */

@Composable
private fun SpatialItemsLayout(
    state: SpatialCanvasState,
    entries: List<ItemEntry>,
    edges: List<SpatialEdge>,
    dragMode: SpatialDragMode,
    snapToGridOnDrop: Boolean,
    gridSpacingPx: Float,
    dragConstraint: SpatialDragConstraint,
    interactions: SpatialCanvasInteractions,
    itemDecoration: SpatialItemDecoration,
    appearTracker: SpatialAppearTracker,
    emphasis: SpatialEmphasis?,
    placementPolicy: SpatialPlacementPolicy,
    semanticsDescription: ((SpatialId) -> String)?,
) {
    val viewport = state.viewport
    // Lets the side effect and the derived state read the newest entries list without being
    // recreated when the list changes.
    val currentEntries by rememberUpdatedState(entries)

    // Give every entry that has no position yet a provisional one from the
    // placement policy, then refresh the content bounds if anything was placed.
    SideEffect {
        var changed = false
        for (entry in currentEntries) {
            val id = entry.id
            // Only ids with no position are placed, so existing positions are never overwritten
            // here.
            if (id !in state.positions) {
                val placed = placementPolicy.place(
                    id = id.value,
                    edges = edges,
                    positions = state.positions,
                    sizes = state.sizes,
                )
                state.setProvisionalPosition(id, placed)
                changed = true
            }
        }
        // Content bounds are recomputed once after the loop, not once per placed entry.
        if (changed) {
            state.recomputeContentBounds()
        }
    }

    // Entries whose bounds intersect the viewport; unmeasured entries are always kept.
    val visibleEntries by remember(state) {
        // Recomputes only when the state it reads changes (viewport size, scale, offset, entries
        // or item bounds), and remember(state) keeps one instance per state object.
        derivedStateOf {
            val viewportSize = viewport.viewportSize
            val visibleRect = SpatialGeometry.visibleSpaceRect(
                viewportWidth = viewportSize.width.toFloat(),
                viewportHeight = viewportSize.height.toFloat(),
                scale = viewport.scale,
                offset = viewport.offset,
            )
            currentEntries.filter { entry ->
                val bounds = state.itemBounds(entry.id)
                // A null bound means the item has not been measured yet; it is composed anyway so
                // that measuring can give it a size.
                bounds == null || SpatialGeometry.isVisible(bounds, visibleRect)
            }
        }
    }

    // Ids of the composed items, index-aligned with the measurables.
    var composedIds: List<SpatialId> = emptyList()
    // Measurables arrive in the order the content emitted them, so index i here matches
    // composedIds[i] set during that composition.
    val measurePolicy = MeasurePolicy { measurables, constraints ->
        val ids = composedIds

        // Measure every item unconstrained and record its measured size.
        val placeables = measurables.map { it.measure(Constraints()) }
        var sizesChanged = false
        placeables.forEachIndexed { index, placeable ->
            val id = ids[index]
            val measured = IntSize(placeable.width, placeable.height)
            // The size is written only when it differs, so remeasuring at an unchanged size leaves
            // the map untouched.
            if (state.sizes[id] != measured) {
                state.sizes[id] = measured
                sizesChanged = true
            }
        }
        // A new size moves the item's bounds, so the content bounds follow it.
        if (sizesChanged) state.recomputeContentBounds()

        // The layout takes the full incoming max constraints, whatever its children measure.
        layout(constraints.maxWidth, constraints.maxHeight) {
            // Center each item on its position.
            placeables.forEachIndexed { index, placeable ->
                val center = state.position(ids[index])
                // For example, a 40x20 item centered at (100, 50) is placed with its top left
                // corner at (80, 40).
                placeable.place(
                    (center.x - placeable.width / 2f).roundToInt(),
                    (center.y - placeable.height / 2f).roundToInt(),
                )
            }
        }
    }

    Layout(
        content = {
            val composedEntries = visibleEntries
            composedIds = composedEntries.map { e -> e.id }
            composedEntries.forEach { entry ->
                key(entry.id) {
                    // Wrapped in key(entry.id), each host keeps its composition state tied to its
                    // id while other entries enter or leave the visible list.
                    SpatialItemHost(
                        id = entry.id,
                        state = state,
                        dragMode = dragMode,
                        snapToGridOnDrop = snapToGridOnDrop,
                        gridSpacingPx = gridSpacingPx,
                        dragConstraint = dragConstraint,
                        interactions = interactions,
                        itemDecoration = itemDecoration,
                        appearTracker = appearTracker,
                        emphasis = emphasis,
                        semanticsDescription = semanticsDescription?.invoke(entry.id),
                        content = entry.content,
                    )
                }
            }
        },
        measurePolicy = measurePolicy,
    )
}

/*
 * SpatialItemHost wraps each world item with hover, drag, tap, secondary-tap, test tag and
 * semantics handling. While a drag runs it writes positions straight into the state, and it
 * settles the position and bounds on drop. The state is the one shared object: item hosts read
 * and move positions, and callbacks leave through the interactions.
 */

/**
 * Hosts a single world item: hover tracking, drag handling, tap gestures, secondary taps,
 * test tag and semantics, then renders [content] through [itemDecoration].
 */
@Composable
private fun SpatialItemHost(
    id: SpatialId,
    state: SpatialCanvasState,
    dragMode: SpatialDragMode,
    snapToGridOnDrop: Boolean,
    gridSpacingPx: Float,
    dragConstraint: SpatialDragConstraint,
    interactions: SpatialCanvasInteractions,
    itemDecoration: SpatialItemDecoration,
    appearTracker: SpatialAppearTracker,
    emphasis: SpatialEmphasis?,
    semanticsDescription: String?,
    content: @Composable () -> Unit
) {
    // Drives both the hover callback and the hovered flag that goes into the item's visual state.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    // The effect exists only while a hover callback is set, and it restarts on every hover change.
    // When the pointer enters it reports this id; when it leaves it reports null.
    if (interactions.onItemHover != null) {
        // Set after the first run, whose initial false is no leave and is not reported.
        var hoverStarted by remember { mutableStateOf(false) }
        // Reports the hovered item, or null once the pointer leaves it.
        LaunchedEffect(hovered) {
            if (hovered || hoverStarted) interactions.onItemHover.invoke(if (hovered) id else null)
            hoverStarted = true
        }
    }
    var dragging by remember { mutableStateOf(false) }
    // Releasing on dispose means an item that leaves composition mid-drag does not keep the
    // state's drag marker.
    DisposableEffect(id, state) {
        onDispose { state.releaseDrag(id) }
    }
    // The pointerInput block below is keyed on id, drag mode and snapping. This holder lets it read
    // the newest constraint without restarting the gesture; the interactions keep their
    // launch-time state.
    val currentDragConstraint = rememberUpdatedState(dragConstraint)
    var itemModifier: Modifier = Modifier.hoverable(interactionSource)
    if (dragMode != SpatialDragMode.Disabled) {
        // Restarts the detector only when the id, drag mode or snapping changes.
        itemModifier = itemModifier.pointerInput(id, dragMode, snapToGridOnDrop, gridSpacingPx) {
            // Marks the item as dragging both locally, for its visual state, and in
            // state.draggingItem before notifying onItemDragStart.
            val onDragStart: (Offset) -> Unit = {
                dragging = true
                state.draggingItem.value = id
                interactions.onItemDragStart?.invoke(id)
            }
            // Consuming the change keeps the canvas from panning at the same time. Each delta is
            // added to the stored position before the constraint sees it, for example (10, 20)
            // plus (5, -3) gives (15, 17).
            val onDrag: (PointerInputChange, Offset) -> Unit = { change, dragAmount ->
                change.consume()
                val next = currentDragConstraint.value.constrain(
                    id,
                    state.position(id) + dragAmount,
                    state.dragScope(id)
                )
                state.setPosition(id, next)
                interactions.onItemDragging?.invoke(id, next)
            }
            // On drop the position is optionally snapped, then constrained, committed, folded into
            // the content bounds and released. Only then is onItemMoved called with the settled
            // position.
            val onDragEnd: () -> Unit = {
                dragging = false
                val dropped = if (snapToGridOnDrop && gridSpacingPx > 0f) {
                    snapToGrid(state.position(id), gridSpacingPx)
                } else {
                    state.position(id)
                }
                // The constraint gets the final say over the dropped position.
                val settled = currentDragConstraint.value.constrain(id, dropped, state.dragScope(id))
                state.setPosition(id, settled)
                state.recomputeContentBounds()
                state.releaseDrag(id)
                interactions.onItemMoved?.invoke(id, settled)
            }
            // A cancelled drag leaves the item at its last dragged position, with no snapping, no
            // bounds recompute and no onItemMoved.
            val onDragCancel: () -> Unit = {
                dragging = false
                state.releaseDrag(id)
            }
            // Immediate starts on the first movement, and LongPress waits for a long press before
            // tracking.
            when (dragMode) {
                SpatialDragMode.Immediate -> detectDragGestures(onDragStart, onDragEnd, onDragCancel, onDrag)
                SpatialDragMode.LongPress ->
                    detectDragGesturesAfterLongPress(onDragStart, onDragEnd, onDragCancel, onDrag)
                SpatialDragMode.Disabled -> Unit
            }
        }
    }
    // Installed only when a tap callback exists. An absent callback is passed as null, so
    // detectTapGestures does not hold single taps back waiting for a double tap nobody handles.
    if (interactions.onItemTap != null || interactions.onItemDoubleTap != null || interactions.onItemLongPress != null) {
        itemModifier = itemModifier.pointerInput(id, interactions) {
            detectTapGestures(
                onTap = interactions.onItemTap?.let { tap -> { tap(id) } },
                onDoubleTap = interactions.onItemDoubleTap?.let { tap -> { tap(id) } },
                onLongPress = interactions.onItemLongPress?.let { press -> { press(id) } }
            )
        }
    }
    // Reports secondary presses with their position, separately from the primary tap detector
    // above.
    if (interactions.onItemSecondaryTap != null) {
        itemModifier = itemModifier.pointerInput(id) {
            detectSecondaryTapDown { position -> interactions.onItemSecondaryTap.invoke(id, position) }
        }
    }
    // The appear flag, selection, hover, drag and emphasis are combined into the single state
    // value that the decoration renders.
    val appearing = rememberSpatialItemAppearing(id, appearTracker)
    val itemState = deriveSpatialItemState(id, state.selection, hovered, dragging, appearing, emphasis)
    // The test tag is always applied, while the content description is added only when the state
    // supplies one for this id.
    Box(
        modifier = itemModifier
            .testTag(SpatialTestTags.item(id))
            .then(
                if (semanticsDescription != null) {
                    Modifier.semantics { contentDescription = semanticsDescription }
                } else {
                    Modifier
                }
            )
    ) {
        // The decoration receives the derived item state and decides how and where the item's own
        // content is drawn.
        itemDecoration.invoke(itemState) { content() }
    }
}

/*
 * Drawing helpers for a canvas of items and edges: they turn edge geometry into stroke paths or
 * filled ribbon outlines, draw a selection rectangle, measure the largest item, and animate
 * per-edge alpha for emphasis. Path helpers take a caller-owned Path and rewind it first, so one
 * Path can be reused across draws.
 */

/**
 * Traces only the centerline of each edge shape; a Ribbon contributes its spine here, while its
 * filled body comes from fillRibbon.
 */
internal fun edgeStrokePath(path: Path, geometry: EdgeGeometry): Path {
    // Clears the previous contents so segments from an earlier edge are not drawn again.
    path.rewind()
    when (geometry) {
        is EdgeGeometry.Segments -> geometry.runs.forEach { run -> path.addEdgeRun(run) }
        is EdgeGeometry.Polyline -> path.addEdgeRun(geometry.points)
        is EdgeGeometry.Ribbon -> path.addEdgeRun(geometry.spine)
        is EdgeGeometry.Quad -> {
            path.moveTo(geometry.start.x, geometry.start.y)
            path.quadraticTo(
                geometry.control.x,
                geometry.control.y,
                geometry.end.x,
                geometry.end.y,
            )
        }
    }
    // Returns the same Path instance that was passed in.
    return path
}

/**
 * Fills the closed outline of a ribbon around [spine], tapering from [startHalfWidth] to
 * [endHalfWidth]. Outlines with fewer than three points are skipped.
 */
internal fun DrawScope.fillRibbon(
    path: Path,
    spine: List<Offset>,
    startHalfWidth: Float,
    endHalfWidth: Float,
    color: Color,
) {
    val outline = SpatialGeometry.ribbonOutline(spine, startHalfWidth, endHalfWidth)
    if (outline.size < 3) return
    path.rewind()
    val first = outline.first()
    path.moveTo(first.x, first.y)
    outline.drop(1).forEach { point -> path.lineTo(point.x, point.y) }
    path.close()
    drawPath(path, color)
}

/**
 * Returns half of the longer side of the largest measured item.
 */
public fun spatialMaxItemHalfExtent(state: SpatialCanvasState): Float {
    // With no measured sizes the result stays 0.
    var largest = 0f
    state.sizes.values.forEach { size ->
        val half = max(size.width, size.height) / 2f
        if (half > largest) largest = half
    }
    return largest
}

private fun DrawScope.drawMarquee(rect: Rect, style: SpatialMarqueeStyle) {
    drawRect(style.fill, rect.topLeft, rect.size)
    // The border is drawn after the fill so it sits on top; its width is converted from Dp using
    // the current density.
    drawRect(style.border, rect.topLeft, rect.size, style = Stroke(style.borderWidth.toPx()))
}

@Composable
private fun rememberEdgeEmphasisAlphas(
    edges: List<SpatialEdge>,
    emphasis: SpatialEmphasis?,
    spec: SpatialEmphasisSpec,
): Map<SpatialId, Float> {
    if (edges.isEmpty()) return emptyMap()
    val reducedMotion = LocalSpatialReducedMotion.current
    val emphasisMix by
        animateFloatAsState(
            targetValue = if (emphasis == null) 0f else 1f,
            animationSpec = spatialIndicationSpec(reducedMotion, spec.animationSpec),
            label = "spatialEdgeEmphasis",
        )
    // After emphasis clears, edges keep easing back until the animated mix reaches zero.
    if (emphasis == null && emphasisMix == 0f) return emptyMap()
    // While easing back, no edge is focused, so every edge moves from the dimmed alpha toward 1 as
    // the mix falls.
    val focused = emphasis?.edges ?: emptySet()
    return edges.associate { edge ->
        val target = if (edge.id in focused) 1f else spec.dimmedEdgeAlpha
        // With dimmedEdgeAlpha 0.3 and mix 0.5, an unfocused edge gets 1 + (0.3 - 1) * 0.5 = 0.65,
        // while a focused edge stays at 1.
        edge.id to 1f + (target - 1f) * emphasisMix
    }
}

/*
 * Works out how a spatial canvas draws its edges: an animated highlight value for each edge,
 * arrowhead triangles, and the boundary points where each edge meets its items. edgePorts spreads
 * each item's edge endpoints along that item's bounds, and keeps only edges that got a port at
 * both ends. edgeAnchors uses those ports first. Without a port it uses the boundary point along
 * the line between the two centres, and without bounds it uses the centre itself. Positions and
 * bounds are read from SpatialCanvasState when the call is made.
 */

/**
 * Animated highlight boost per edge id: 1 while the edge is in [highlightedEdgeIds],
 * 0 otherwise. Entries of edges that are no longer present are dropped.
 */
@Composable
private fun rememberEdgeHighlightBoosts(
    edges: List<SpatialEdge>,
    highlightedEdgeIds: Set<SpatialId>,
): Map<SpatialId, Float> {
    // With no edges, an empty map is returned and no animation state is created.
    if (edges.isEmpty()) return emptyMap()
    val reducedMotion = LocalSpatialReducedMotion.current
    val spec = spatialIndicationSpec(reducedMotion, tween(220))
    // The map survives recomposition and is filled by each edge's SideEffect, so callers read the
    // latest boost values.
    val boosts = remember { mutableStateMapOf<SpatialId, Float>() }
    val edgeIds = edges.map { it.id }

    // Keyed on the id list, this runs again only when edges are added, removed or reordered, and
    // drops boosts of edges that are gone.
    LaunchedEffect(edgeIds) {
        boosts.keys.retainAll(edges.map { it.id }.toSet())
    }

    // key(edge.id) ties each animation to its edge id, so reordering edges keeps each edge's
    // running animation with that edge.
    edges.forEach { edge ->
        key(edge.id) {
            // Each edge animates its own boost and publishes it into the shared map. The value is
            // read here in composition, so every animation frame recomposes and publishes it.
            val boost = animateFloatAsState(
                targetValue = if (edge.id in highlightedEdgeIds) 1f else 0f,
                animationSpec = spec,
                label = "spatialEdgeHighlight",
            ).value
            // SideEffect publishes the value only after a composition succeeds.
            SideEffect { boosts[edge.id] = boost }
        }
    }
    return boosts
}

/** Fills a small arrowhead triangle at [tip], oriented along [dir], reusing [path]. */
internal fun DrawScope.drawArrow(
    path: Path,
    tip: Offset,
    dir: Offset,
    length: Float,
    width: Float,
    color: Color,
) {
    // A zero direction has no orientation, so nothing is drawn.
    if (dir == Offset.Zero) return
    val (a, b) = SpatialGeometry.arrowhead(tip, dir, length, width)
    // rewind clears the previous triangle so one Path can be reused for every arrow.
    path.rewind()
    path.moveTo(tip.x, tip.y)
    path.lineTo(a.x, a.y)
    path.lineTo(b.x, b.y)
    path.close()
    drawPath(path, color)
}

/**
 * Computes the port anchor points for every edge.
 *
 * When [minSeparation] > 0, each item's incident edge endpoints are spread along
 * its boundary so edges stop stacking at the item's center. With no edges or
 * [minSeparation] <= 0 the result is empty and callers fall back to
 * centre-to-centre boundary anchoring.
 */
fun edgePorts(
    edges: List<SpatialEdge>,
    state: SpatialCanvasState,
    minSeparation: Float,
): Map<SpatialId, Pair<Offset, Offset>> {
    if (edges.isEmpty() || minSeparation <= 0f) return emptyMap()
    // Group port requests by item; each request points toward the edge's other end.
    val byItem = HashMap<SpatialId, MutableList<SpatialPorts.PortRequest>>()
    for (edge in edges) {
        // Edges without a position at either end are also skipped by the lines below.
        if (edge.from == edge.to) continue // self-loops get no ports
        val fromPos = state.positions[edge.from] ?: continue
        val toPos = state.positions[edge.to] ?: continue
        // Each edge adds two requests, one on each end item, aimed at the opposite centre; edges
        // A→B and A→C give A two requests and B and C one each.
        byItem.getOrPut(edge.from) { ArrayList() }.add(SpatialPorts.PortRequest(edge.id, toPos))
        byItem.getOrPut(edge.to) { ArrayList() }.add(SpatialPorts.PortRequest(edge.id, fromPos))
    }

    val fromAnchors = HashMap<SpatialId, Offset>()
    val toAnchors = HashMap<SpatialId, Offset>()
    // Each connected item's boundary anchors keyed by edge id, built once per item.
    val portsByItem = HashMap<SpatialId, Map<SpatialId, Offset>>(byItem.size)
    for ((itemId, requests) in byItem) {
        // Items without bounds yet are skipped; their edges fall back to centre anchoring.
        val bounds = state.itemBounds(itemId) ?: continue
        portsByItem[itemId] = SpatialPorts.distribute(bounds, requests, minSeparation)
    }
    for (edge in edges) {
        portsByItem[edge.from]?.get(edge.id)?.let { fromAnchors[edge.id] = it }
        portsByItem[edge.to]?.get(edge.id)?.let { toAnchors[edge.id] = it }
    }

    val out = HashMap<SpatialId, Pair<Offset, Offset>>(edges.size)
    for (edge in edges) {
        // Only edges with both ends ported are included.
        fromAnchors[edge.id]
            ?.let { from -> toAnchors[edge.id]?.let { to -> out[edge.id] = from to to } }
    }
    return out
}

/**
 * Boundary anchors for [edge]: port points when [ports] routes it, otherwise the
 * items' outlines. Null if either endpoint has no position.
 */
fun edgeAnchors(
    edge: SpatialEdge,
    state: SpatialCanvasState,
    ports: Map<SpatialId, Pair<Offset, Offset>>,
): EdgeAnchors? {
    val fromCenter = state.positions[edge.from] ?: return null
    val toCenter = state.positions[edge.to] ?: return null
    val ported = ports[edge.id]
    // Fallback order: the port, then the boundary point facing the other centre, then the bare
    // centre.
    val from = ported?.first ?: state.itemBounds(edge.from)
        ?.let { rect -> SpatialGeometry.rectBoundaryPoint(rect, fromCenter, toCenter) }
        ?: fromCenter
    val to = ported?.second ?: state.itemBounds(edge.to)
        ?.let { rect -> SpatialGeometry.rectBoundaryPoint(rect, toCenter, fromCenter) }
        ?: toCenter
    // The last argument records whether port anchors were used.
    return EdgeAnchors(from, to, fromCenter, toCenter, ported != null)
}

/*
 * Turns graph edges into drawable geometry and finds the edge under a point. spatialRoutingPlan
 * first works out what depends on other edges: bundle and gateway detours, stepped lanes, and
 * bounding rects. edgeGeometry then builds one edge's points, reading lanes and detours from that
 * plan. fanIndices numbers parallel edges for curve offsets. hitTestEdge rebuilds each edge's
 * geometry to measure distance, so the plan, fan indices and ports passed in should come from the
 * same edges and state that are drawn.
 */

fun spatialRoutingPlan(
    edges: List<SpatialEdge>,
    state: SpatialCanvasState,
    ports: Map<SpatialId, Pair<Offset, Offset>>,
    spec: SpatialEdgeRoutingSpec,
    curveBulge: Float = 0f,
    baseBulge: Float = 0f,
    fanIndexByEdge: Map<SpatialId, Int> = emptyMap(),
): SpatialRoutingPlan {
    // Returns Empty when no edge uses a planned shape, so graphs with only straight or curved
    // edges do no routing work.
    if (edges.isEmpty() || edges.none { it.shape in PlannedShapes }) return SpatialRoutingPlan.Empty

    val anchors = HashMap<SpatialId, EdgeAnchors>(edges.size)
    // Edges whose anchors can't be resolved get no entry here, so they get no detour, lane or
    // bounds below.
    for (edge in edges) edgeAnchors(edge, state, ports)?.let { anchors[edge.id] = it }
    val positions = state.positions.toMap()

    // Bundled wires detour through the positions of their member nodes; gateway wires through one gate.
    val detours = HashMap<SpatialId, List<Offset>>()
    // Member ids with no position are dropped, so a detour can be shorter than its member list, or
    // even empty.
    for ((edge, members) in SpatialEdgeRouting.bundleDetours(
        spatialRoutingPlanLinksOf(edges, anchors, SpatialEdgeShape.EdgePathBundling),
        positions,
        spec.bundlingDetourLimit,
    )) detours[edge] = members.mapNotNull { positions[it] }

    // Gateway detours go into the same map as bundle detours; each edge has one shape, so the two
    // loops never write the same key.
    for ((edge, gate) in SpatialEdgeRouting.gatewayGates(
        spatialRoutingPlanLinksOf(edges, anchors, SpatialEdgeShape.RegionGateway),
        positions,
        spec.gatewayGroupOf,
    )) detours[edge] = listOf(gate)

    // Every anchored edge is passed as a start-to-end pair, not only the stepped ones.
    val steppedLanes = SpatialEdgeRouting.steppedLanes(
        spatialRoutingPlanLinksOf(edges, anchors, SpatialEdgeShape.Stepped),
        anchors.mapValues { it.value.let { e -> e.start to e.end } },
        spec.stepLaneSpacing,
    )

    val bounds = HashMap<SpatialId, Rect>()
    for (edge in edges) {
        val a = anchors[edge.id] ?: continue
        // A quadratic curve stays inside the hull of its start, control and end points. Padding by
        // half the wider taper covers the ribbon: widths 4 and 10 give a pad of 5.
        if (edge.shape == SpatialEdgeShape.Tapered) {
            val ctrl = SpatialGeometry.curveControl(
                a.start, a.end, curveBulge, fanIndexByEdge[edge.id] ?: 0, baseBulge,
            )
            val pad = max(spec.taperStartWidth, spec.taperEndWidth) / 2f
            val hull = SpatialGeometry.boundsOf(listOf(a.start, ctrl, a.end))
            bounds[edge.id] = Rect(
                hull.left - pad, hull.top - pad, hull.right + pad, hull.bottom + pad,
            )
            continue
        }
        if (edge.shape == SpatialEdgeShape.Arc) {
            bounds[edge.id] = SpatialGeometry.arcBounds(a.start, a.end, spec.arcCurvature)
            continue
        }
        // Shapes not handled here, such as Straight or Curved, get no bounds entry.
        val path = when (edge.shape) {
            SpatialEdgeShape.Stepped, SpatialEdgeShape.OrthogonalRounded ->
                orthogonalRouteOf(edge, a, spec, steppedLanes[edge.id] ?: 0)
            SpatialEdgeShape.EdgePathBundling, SpatialEdgeShape.RegionGateway -> {
                // An edge with no detour gets no bounds, while edgeGeometry still draws it as a
                // straight line.
                val detour = detours[edge.id] ?: continue
                listOf(a.start) + detour + listOf(a.end)
            }
            else -> continue
        }
        bounds[edge.id] = SpatialGeometry.boundsOf(path)
    }
    return SpatialRoutingPlan(detours, steppedLanes, bounds)
}

/**
 * Plan bounds and drawn wires both use this route, so they agree. Ported ends leave along the
 * outward axis from the node centre, and unported ends pass Offset.Zero. Only Stepped is shifted:
 * by fanOffsetMultiplier(lane) times the lane spacing.
 */
private fun orthogonalRouteOf(
    edge: SpatialEdge,
    a: EdgeAnchors,
    spec: SpatialEdgeRoutingSpec,
    lane: Int,
): List<Offset> = SpatialEdgeRouting.orthogonalRoute(
    a.start,
    if (a.ported) SpatialEdgeRouting.outwardAxis(a.start, a.fromCenter) else Offset.Zero,
    a.end,
    if (a.ported) SpatialEdgeRouting.outwardAxis(a.end, a.toCenter) else Offset.Zero,
    spec.portStubLength,
    if (edge.shape == SpatialEdgeShape.Stepped) {
        SpatialGeometry.fanOffsetMultiplier(lane) * spec.stepLaneSpacing
    } else {
        0f
    },
)

/**
 * Returns null when the edge's anchors can't be resolved. With the default Empty plan, stepped
 * wires use lane 0 and detour shapes fall back to straight lines.
 */
fun edgeGeometry(
    edge: SpatialEdge,
    state: SpatialCanvasState,
    curveBulge: Float,
    fanIndex: Int,
    ports: Map<SpatialId, Pair<Offset, Offset>> = emptyMap(),
    baseBulge: Float = 0f,
    routing: SpatialEdgeRoutingSpec = SpatialEdgeRoutingSpec(),
    plan: SpatialRoutingPlan = SpatialRoutingPlan.Empty,
): EdgeGeometry? {
    val a = edgeAnchors(edge, state, ports) ?: return null
    val start = a.start
    val end = a.end
    return when (edge.shape) {
        // Straight and label-as-edge are both a straight segment.
        // Orthogonal renders as 90° waypoints.
        SpatialEdgeShape.Straight, SpatialEdgeShape.LabelAsEdge ->
            EdgeGeometry.Polyline(listOf(start, end))
        SpatialEdgeShape.Orthogonal ->
            EdgeGeometry.Polyline(SpatialGeometry.orthogonalWaypoints(start, end))
        // Stepped and rounded wires follow the orthogonal route, offset by the plan's lane
        // (lane 0 when the plan has none), with rounded corners.
        SpatialEdgeShape.Stepped, SpatialEdgeShape.OrthogonalRounded -> {
            // Uses the same lane lookup as the plan, so the rounded wire stays inside the bounds
            // the plan computed.
            val route = orthogonalRouteOf(edge, a, routing, plan.lanes[edge.id] ?: 0)
            EdgeGeometry.Polyline(
                SpatialGeometry.roundedPolyline(route, routing.cornerRadius, ELBOW_CORNER_SAMPLES),
            )
        }
        SpatialEdgeShape.Curved -> edgeGeometryCurved(curveBulge, baseBulge, start, end, fanIndex)
        // Bundled and gateway wires follow the plan's detour, else a straight line.
        SpatialEdgeShape.EdgePathBundling, SpatialEdgeShape.RegionGateway ->
            edgeGeometryDetour(plan, edge, start, end) ?: EdgeGeometry.Polyline(listOf(start, end))
        SpatialEdgeShape.Arc -> EdgeGeometry.Polyline(
            SpatialGeometry.arcPoints(start, end, routing.arcCurvature, ARC_SAMPLES),
        )
        // Built from the same control point as the plan's tapered bounds, as long as the same
        // bulge and fan index are passed. Widths are halved into per-side half-widths.
        SpatialEdgeShape.Tapered -> {
            val ctrl = SpatialGeometry.curveControl(start, end, curveBulge, fanIndex, baseBulge)
            EdgeGeometry.Ribbon(
                SpatialGeometry.sampleQuad(start, ctrl, end, TAPER_SAMPLES),
                routing.taperStartWidth / 2f,
                routing.taperEndWidth / 2f,
            )
        }
        // The full segment is kept beside the stub runs cut from it.
        SpatialEdgeShape.PartialStub -> {
            val runs = listOf(start, end)
            EdgeGeometry.Segments(
                SpatialGeometry.partialStubRuns(runs, routing.stubFraction),
                runs,
            )
        }
    }
}

/**
 * Numbers edges in list order within each unordered node pair. For example, A→B, B→A, A→B get 0, 1
 * and 2, so reordering the edges changes each fan offset.
 */
fun fanIndices(edges: List<SpatialEdge>): Map<SpatialId, Int> {
    val perPair = HashMap<String, Int>()
    val out = HashMap<SpatialId, Int>()
    for (edge in edges) {
        // Key is order-independent so both directions between two nodes share a counter.
        val key = if (edge.from.value <= edge.to.value) {
            edge.from.value + "|" + edge.to.value
        } else {
            edge.to.value + "|" + edge.from.value
        }
        val lane = perPair[key] ?: 0
        perPair[key] = lane + 1
        out[edge.id] = lane
    }
    return out
}

/**
 * Starts from thresholdPx, so only an edge strictly closer than the threshold can win, and ties
 * keep the earlier edge. Returns null when none is near enough.
 */
fun hitTestEdge(
    state: SpatialCanvasState,
    edges: List<SpatialEdge>,
    spacePoint: Offset,
    curveBulge: Float,
    thresholdPx: Float,
    fanIndexByEdge: Map<SpatialId, Int>,
    ports: Map<SpatialId, Pair<Offset, Offset>> = emptyMap(),
    baseBulge: Float = 0f,
    routing: SpatialEdgeRoutingSpec = SpatialEdgeRoutingSpec(),
    plan: SpatialRoutingPlan = SpatialRoutingPlan.Empty,
): SpatialEdge? {
    var best: SpatialEdge? = null
    var bestDist = thresholdPx
    for (edge in edges) {
        val g = edgeGeometry(
            edge, state, curveBulge, fanIndexByEdge[edge.id] ?: 0,
            ports, baseBulge, routing, plan,
        ) ?: continue
        val d = when (g) {
            is EdgeGeometry.Quad -> SpatialGeometry.distanceToQuad(spacePoint, g.start, g.control, g.end)
            is EdgeGeometry.Polyline -> polylineDistance(spacePoint, g.points)
            is EdgeGeometry.Segments -> g.runs.minOfOrNull { polylineDistance(spacePoint, it) } ?: Float.MAX_VALUE
            is EdgeGeometry.Ribbon -> polylineDistance(spacePoint, g.spine)
        }
        if (d < bestDist) { bestDist = d; best = edge }
    }
    return best
}

/*
 * Computes where edge labels sit on the canvas, how they are angled and how wide they may be, and
 * animates their scale-driven opacity. The viewport produces a label frame. The anchor pass culls
 * each edge against that frame, builds the edge's routed geometry and places a label at the path
 * midpoint. The fade driver publishes its animated alpha into a caller-owned MutableState instead
 * of returning it.
 */

/** Shortest distance from [point] to the polyline through [points], or [Float.MAX_VALUE] with fewer than two points. */
private fun polylineDistance(point: Offset, points: List<Offset>): Float {
    // A single point or an empty list has no segment, so the largest float is returned and any
    // nearest-distance comparison ignores this polyline.
    if (points.size < 2) return Float.MAX_VALUE
    // For points [a, b, c], zipWithNext yields the segments a–b and b–c, and minOf keeps the
    // nearest segment's distance.
    return points.zipWithNext().minOf { (a, b) -> SpatialGeometry.distanceToSegment(point, a, b) }
}

/**
 * Animates the scale-driven opacity of edge labels (see [spatialEdgeLabelFadeAlpha]) and writes
 * the resolved value to [sink].
 *
 * Draws nothing; it only keeps the fade animation alive and publishes its value.
 */
@Composable
private fun SpatialEdgeLabelFadeDriver(
    state: SpatialCanvasState,
    style: SpatialEdgeLabelStyle,
    sink: MutableState<Float>,
) {
    val reducedMotion = LocalSpatialReducedMotion.current
    // Reduced motion is passed into the spec choice, so the 180 ms tween is only what is requested
    // when motion is allowed.
    val spec = spatialIndicationSpec(reducedMotion, tween(durationMillis = 180))
    // The target alpha is recomputed from the current viewport scale on every recomposition, and
    // the animation eases toward it. Its value is read here, so each frame recomposes the driver.
    val animatedAlpha = animateFloatAsState(
        spatialEdgeLabelFadeAlpha(state.viewport.scale, style),
        spec,
        label = "spatialEdgeLabelFade",
    ).value
    // Publishes the animated alpha after each composition.
    SideEffect { sink.value = animatedAlpha }
}

/**
 * The viewport-derived label frame, recomputed when the viewport size, scale or offset changes.
 */
@Composable
fun rememberSpatialLabelFrame(
    state: SpatialCanvasState,
): State<SpatialLabelFrame> = remember(state) {
    // Keyed on state alone, so the derived frame is rebuilt only when a different canvas state is
    // supplied.
    derivedStateOf {
        val viewport = state.viewport
        spatialLabelFrame(
            viewport.viewportSize.width.toFloat(),
            viewport.viewportSize.height.toFloat(),
            viewport.scale,
            viewport.offset,
        )
    }
}

/**
 * Builds and memoizes the label layout pass — one [LabelAnchor] per edge of [edges] that passes
 * culling and has geometry, keyed by edge id.
 *
 * Composable because the label offsets are read from [LocalDensity] and converted to canvas px.
 */
@Composable
fun rememberSpatialLabelAnchors(
    state: SpatialCanvasState,
    edges: List<SpatialEdge>,
    /** The viewport frame edges are culled against. */
    frameState: State<SpatialLabelFrame>,
    labelStyle: SpatialEdgeLabelStyle,
    curveBulge: Float,
    baseBulge: Float,
    fanIndexByEdge: Map<SpatialId, Int>,
    maxFanIndex: Int,
    portsState: State<Map<SpatialId, Pair<Offset, Offset>>>,
    routing: SpatialEdgeRoutingSpec,
    planState: State<SpatialRoutingPlan>,
): State<Map<SpatialId, LabelAnchor>> {
    // Density is read here, outside derivedStateOf, so the dp-to-px values below are plain keys of
    // the remember call.
    val density = LocalDensity.current
    val marginPx = with(density) { labelStyle.margin.toPx() }
    val minWidthPx = with(density) { labelStyle.minWidth.toPx() }
    val offsetPx = with(density) { labelStyle.perpendicularOffset.toPx() }
    val fanSpacingPx = with(density) { labelStyle.fanSpacing.toPx() }
    val rotateWithEdge = labelStyle.rotateWithEdge
    // Any key change, including a density-driven px change, discards and rebuilds the derived
    // state. The State parameters are read inside it, so their value changes recompute anchors
    // without a rebuild.
    return remember(
        state, frameState, edges, fanIndexByEdge, maxFanIndex, curveBulge, baseBulge,
        offsetPx, fanSpacingPx, marginPx, minWidthPx, rotateWithEdge,
        routing, portsState, planState,
    ) {
        derivedStateOf {
            val ports = portsState.value
            val plan = planState.value
            val labelFrame = frameState.value.rect
            // The cull margin covers the edge's stray plus the widest perpendicular label offset.
            val labelMargin = SpatialEdgeCulling.strayAllowance(
                curveBulge, baseBulge, maxFanIndex, spatialMaxItemHalfExtent(state),
            ) + offsetPx + abs(SpatialGeometry.fanLabelOffset(maxFanIndex, fanSpacingPx))
            // Sized for the worst case in which every edge gets a label.
            val out = HashMap<SpatialId, LabelAnchor>(edges.size)
            for (edge in edges) {
                // Culling runs before geometry is built, so off-screen edges cost no path
                // construction.
                if (!edgePassesCull(edge, state, plan, labelFrame, labelMargin)) continue
                // An edge missing from the fan map is placed in lane 0.
                val fanIndex = fanIndexByEdge[edge.id] ?: 0
                // Edges whose geometry cannot be resolved get no anchor and are left out of the
                // map.
                val geometry = edgeGeometry(edge, state, curveBulge, fanIndex, ports, baseBulge, routing, plan)
                    ?: continue
                val points = geometry.points()
                val mid = SpatialGeometry.pathMidpoint(points)
                // The label is shifted along the midpoint normal by its offset plus its fan lane.
                val normal = SpatialGeometry.perpendicular(mid.tangent)
                // A labelAsEdge label is seated exactly on the path; every other style keeps the
                // label a perpendicular offset away from the line.
                val onPath = edge.shape == SpatialEdgeShape.LabelAsEdge
                // Lane spacing is added to the base offset, so parallel edges' labels land in
                // separate perpendicular lanes.
                val perp = if (onPath) 0f else offsetPx + SpatialGeometry.fanLabelOffset(fanIndex, fanSpacingPx)
                out[edge.id] = LabelAnchor(
                    mid.center + normal * perp,
                    if (labelStyle.rotateWithEdge) spatialTangentDegrees(mid.tangent) else 0f,
                    // A labelAsEdge label is bounded by its own path length; everything else uses
                    // the margin-aware label width.
                    if (onPath) {
                        // The path length is floored at the minimum width. For example, a 40 px
                        // path with a 60 px minimum allows 60 px.
                        max(mid.pathLength, minWidthPx)
                    } else {
                        SpatialGeometry.edgeLabelMaxWidth(mid.pathLength, marginPx, minWidthPx)
                    },
                )
            }
            // Keys are edge ids. Culled or geometry-less edges are absent, so callers must treat a
            // missing key as "no label".
            out
        }
    }
}

/*
 * Draws edge label widgets as an overlay and places each one in screen space, centred on its
 * anchor. The set of placed labels is a derived state that reads the frame, the anchors and the
 * sizes the composed labels report back. A newly reported size can therefore change which labels
 * are placed on the next pass. The content lambda records the drawn ids in order, and the measure
 * policy pairs them with the measurables by index. Both must follow the same list in the same
 * order. One fade alpha state object is shared by every label's graphics layer.
 */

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
        // labelPlacement (frame, anchors, drawnSizes, viewport) then trigger recomputation on
        // their own.
        derivedStateOf {
            // The State holders are passed rather than their values, so the reads happen inside
            // the derivation and are tracked by it.
            labelPlacement(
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
                            applyLabelGraphicsLayer(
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
                            // LocalSpatialLabelBounds.
                            CompositionLocalProvider(
                                LocalSpatialLabelBounds provides reporter
                            ) {
                                // The width limit is either the anchor's maxWidthPx or minWidthPx,
                                // as chosen above.
                                EdgeLabelContent(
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

/*
 * Paints the canvas's background layers and wraps small reads and writes of the Compose state used
 * by its input, layout and semantics modifiers. The draw-behind pass paints, in order, a grid
 * limited to the visible area, an optional caller underlay, the edges, and finally the selection
 * marquee. Edge geometry helpers build either a quadratic curve whose control point depends on a
 * fan index, or a rounded polyline through detour waypoints taken from a routing plan. A
 * graphics-layer helper maps space coordinates to the screen by scaling around the top-left corner
 * and then translating by the viewport offset.
 */

/** Dotted or lined grid over the visible space area; skipped when it would need too many cells. */
private fun DrawScope.drawSpatialGrid(grid: SpatialGrid, spacingPx: Float, state: SpatialCanvasState) {
    val viewport = state.viewport
    val s = viewport.scale
    val off = viewport.offset
    // The visible rectangle comes from the viewport size, scale and offset, so the grid covers
    // only what is on screen.
    val vp = SpatialGeometry.visibleSpaceRect(viewport.viewportSize.width.toFloat(), viewport.viewportSize.height.toFloat(), s, off)
    
    // Snapping the start down to a multiple of the spacing keeps grid points fixed in space while
    // panning. For example, left -35 with spacing 20 gives floor(-1.75) = -2, so the grid starts
    // at -40.
    val startX = floor(vp.left / spacingPx) * spacingPx
    val startY = floor(vp.top / spacingPx) * spacingPx
    
    // The two extra cells cover the partial cell left at each edge by snapping. For example, a
    // width of 100 with spacing 20 gives 5 + 2 = 7 columns.
    val colsCount = ceil((vp.right - vp.left) / spacingPx).toInt() + 2
    val rowsCount = ceil((vp.bottom - vp.top) / spacingPx).toInt() + 2
    val maxPoints = 20_000
    // Above the limit the grid is not drawn at all; there is no coarser fallback. For example, 150
    // columns by 150 rows is 22,500 points, so nothing is drawn.
    if (colsCount * rowsCount > maxPoints) return

    when (grid.style) {
        SpatialGrid.Style.Dots -> {
            val dotRadius = 1.5f
            for (xIdx in 0 until colsCount) {
                val px = startX + xIdx * spacingPx
                for (yIdx in 0 until rowsCount) {
                    val py = startY + yIdx * spacingPx
                    drawCircle(grid.color, dotRadius, Offset(px, py))
                }
            }
        }
        SpatialGrid.Style.Lines -> {
            for (xIdx in 0 until colsCount) {
                val px = startX + xIdx * spacingPx
                // Vertical lines run only between the visible top and bottom, not across the whole
                // space.
                drawLine(grid.color, Offset(px, vp.top), Offset(px, vp.bottom), strokeWidth = 1f)
            }
            for (yIdx in 0 until rowsCount) {
                val py = startY + yIdx * spacingPx
                drawLine(grid.color, Offset(vp.left, py), Offset(vp.right, py), strokeWidth = 1f)
            }
        }
    }
}

private fun emphasisOf(resolvedEmphasisState: State<SpatialEmphasis?>): SpatialEmphasis? =
    resolvedEmphasisState.value

private fun isSpaceHeld(spaceHeld: MutableState<Boolean>): Boolean =
    spaceHeld.value

private fun setSpaceHeld(spaceHeld: MutableState<Boolean>, value: Boolean) {
    spaceHeld.value = value
}

private fun isPointerPanActive(pointerPanActive: MutableState<Boolean>): Boolean =
    pointerPanActive.value

private fun setPointerPanActive(pointerPanActive: MutableState<Boolean>, value: Boolean) {
    pointerPanActive.value = value
}

private fun marqueeRectValue(marqueeRect: MutableState<Rect?>): Rect? =
    marqueeRect.value

private fun setMarqueeRect(marqueeRect: MutableState<Rect?>, value: Rect?) {
    marqueeRect.value = value
}

private fun composedItems(composed: State<List<ItemEntry>>): List<ItemEntry> =
    composed.value

private fun isCurrentlyHovered(hovered: State<Boolean>): Boolean =
    hovered.value

private fun isCurrentlyDragging(dragging: MutableState<Boolean>): Boolean =
    dragging.value

private fun setCurrentlyDragging(dragging: MutableState<Boolean>, value: Boolean) {
    dragging.value = value
}

/**
 * Starts a new subpath at the first point and joins the rest with straight segments. An empty list
 * leaves the path unchanged.
 */
private fun Path.addEdgeRun(points: List<Offset>) {
    if (points.isEmpty()) return
    moveTo(points.first().x, points.first().y)
    for (point in points.drop(1)) lineTo(point.x, point.y)
}

private fun readProgress(progress: State<Float>): Float =
    progress.value

private fun readBoost(boost: State<Float>): Float =
    boost.value

/**
 * Keeps only edges of the requested shape that already have resolved anchors, so edges without
 * anchors never reach the routing step.
 */
private fun spatialRoutingPlanLinksOf(
    edges: List<SpatialEdge>,
    anchors: HashMap<SpatialId, EdgeAnchors>,
    shape: SpatialEdgeShape
): List<SpatialEdgeRouting.Link> =
    edges
        .filter { it.shape == shape && anchors.containsKey(it.id) }
        .map { SpatialEdgeRouting.Link(it.id, it.from, it.to) }

// bulge and base default to the canvas-wide curve bulge and base bulge.
private fun edgeGeometryCurved(
    curveBulge: Float,
    baseBulge: Float,
    start: Offset,
    end: Offset,
    fanIndex: Int,
    bulge: Float = curveBulge,
    base: Float = baseBulge
): EdgeGeometry.Quad =
    EdgeGeometry.Quad(start, SpatialGeometry.curveControl(start, end, bulge, fanIndex, base), end)

/**
 * Returns null when the plan holds no waypoints for this edge. Otherwise the start and end anchors
 * are added around the waypoints so the polyline runs from anchor to anchor.
 */
private fun edgeGeometryDetour(
    plan: SpatialRoutingPlan,
    edge: SpatialEdge,
    start: Offset,
    end: Offset
): EdgeGeometry? {
    val waypoints = plan.detours[edge.id].orEmpty()
    if (waypoints.isEmpty()) return null
    val points = (listOf(start) + waypoints + listOf(end)).let { pts ->
        SpatialGeometry.roundedPolyline(pts, Float.MAX_VALUE, DETOUR_CORNER_SAMPLES)
    }
    return EdgeGeometry.Polyline(points)
}

private fun edgeLabelTargetValue(target: State<Float>): Float =
    target.value

private fun hitTestableValue(hitTestable: State<Boolean>): Boolean =
    hitTestable.value

private fun placedIds(placed: State<Set<SpatialId>>): Set<SpatialId> =
    placed.value

private fun semanticsContentDescription(contentDescription: String, properties: SemanticsPropertyReceiver) {
    properties.contentDescription = contentDescription
}

private fun drawBehindStyleBackground(style: SpatialCanvasStyle, drawScope: DrawScope) {
    // A background of Color.Unspecified means nothing is painted behind the content.
    if (style.background != Color.Unspecified) {
        drawScope.drawRect(style.background)
    }
}

private fun onViewportSizeChangedTo(viewport: SpatialViewportState, size: IntSize) {
    viewport.onViewportSizeChanged(size)
}

private fun setViewportRootCoordinates(viewport: SpatialViewportState, coordinates: LayoutCoordinates) {
    viewport.rootCoordinates = coordinates
}

private fun applyViewportLayer(viewport: SpatialViewportState, layerScope: GraphicsLayerScope) {
    val s = viewport.scale
    layerScope.apply {
        translationX = viewport.offset.x
        translationY = viewport.offset.y
        scaleX = s
        scaleY = s
        // With the origin at (0, 0), a space point p lands at p * scale + offset. For example, at
        // scale 2 and offset (10, 0), the point (5, 5) appears at (20, 10). Turning clip off keeps
        // children drawn when they extend past the layer bounds.
        transformOrigin = TransformOrigin(0f, 0f)
        clip = false
    }
}

private fun drawBehindContent(
    grid: SpatialGrid?,
    gridSpacingPx: Float,
    state: SpatialCanvasState,
    underlay: (DrawScope.(SpatialCanvasState) -> Unit)?,
    edges: List<SpatialEdge>,
    curveBulge: Float,
    edgeHighlightBoosts: Map<SpatialId, Float>,
    style: SpatialCanvasStyle,
    fanIndexByEdge: Map<SpatialId, Int>,
    edgePortsState: State<Map<SpatialId, Pair<Offset, Offset>>>,
    edgeEmphasisAlphas: Map<SpatialId, Float>,
    maxFanIndex: Int,
    edgeRouting: SpatialEdgeRoutingSpec,
    routingPlanState: State<SpatialRoutingPlan>,
    marqueeRect: MutableState<Rect?>,
    drawScope: DrawScope
) {
    // A non-positive spacing skips the grid, which also keeps the divisions by spacingPx inside
    // drawSpatialGrid from dividing by zero.
    if (grid != null && gridSpacingPx > 0f) drawScope.drawSpatialGrid(grid, gridSpacingPx, state)
    if (underlay != null) drawScope.underlay(state)
    // The port and routing-plan states are read here, during drawing, so changes to either one
    // lead Compose to redraw this layer.
    drawScope.drawEdges(
        edges,
        state,
        curveBulge,
        edgeHighlightBoosts,
        style.edgeHighlight,
        fanIndexByEdge,
        edgePortsState.value,
        style.curveBaseBulge,
        edgeEmphasisAlphas,
        maxFanIndex,
        edgeRouting,
        routingPlanState.value
    )
    // The marquee is drawn after the edges, so it appears above them.
    val marquee = marqueeRectValue(marqueeRect)
    if (marquee != null) drawScope.drawMarquee(marquee, style.marqueeStyle)
}

/*
 * Composes the canvas as one clipping Box with two kinds of content. The outer Box carries the
 * whole modifier chain: semantics, background drawing, viewport size and position reporting,
 * space-key handling, the hover cursor, and a stack of pointerInput handlers for connect tracking,
 * scroll policy, wheel, pan and marquee, camera gestures, taps and optional secondary taps. Its
 * first child is a world Box that graphicsLayer transforms by the viewport; it draws the grid and
 * edges behind the items and edge labels. Screen-space overlays are later children of the outer
 * Box, so they are drawn above the world layer and are not transformed. Shared holders such as
 * latestPointerSpace, spaceHeld, pointerPanActive and marqueeRect go both to the pointer handlers
 * and to the drawing and layout below, which links the two.
 */

/**
 * Root content of [SpatialCanvas]: the gesture-wired canvas box, the transformed world
 * layer holding the items and edge labels, and the screen-space overlays on top.
 */
@Composable
private fun SpatialCanvasContent(
    modifier: Modifier,
    contentDescription: String?,
    style: SpatialCanvasStyle,
    viewport: SpatialViewportState,
    currentConnect: State<SpatialConnectState?>,
    currentScrollPolicy: State<SpatialScrollPolicy>,
    cameraScope: CoroutineScope,
    state: SpatialCanvasState,
    currentInteractions: State<SpatialCanvasInteractions>,
    density: Density,
    edges: List<SpatialEdge>,
    currentMarquee: State<SpatialMarqueeState?>,
    curveBulge: Float,
    edgeHitTolerancePx: Float,
    currentFanIndices: State<Map<SpatialId, Int>>,
    currentPortsState: State<State<Map<SpatialId, Pair<Offset, Offset>>>>,
    curveBaseBulge: Float,
    currentEdgeRouting: State<SpatialEdgeRoutingSpec>,
    currentRoutingPlanState: State<State<SpatialRoutingPlan>>,
    interactions: SpatialCanvasInteractions,
    latestPointerSpace: MutableState<Offset?>,
    spaceHeld: MutableState<Boolean>,
    pointerPanActive: MutableState<Boolean>,
    marqueeRect: MutableState<Rect?>,
    grid: SpatialGrid?,
    gridSpacingPx: Float,
    underlay: ((DrawScope, SpatialCanvasState) -> Unit)?,
    fanIndexByEdge: Map<SpatialId, Int>,
    edgePortsState: State<Map<SpatialId, Pair<Offset, Offset>>>,
    edgeEmphasisAlphas: Map<SpatialId, Float>,
    maxFanIndex: Int,
    edgeRouting: SpatialEdgeRoutingSpec,
    routingPlanState: State<SpatialRoutingPlan>,
    edgeLabel: (@Composable SpatialEdgeLabelScope.() -> Unit)?,
    excentricFocus: Offset?,
    labelAnchorsState: State<Map<SpatialId, LabelAnchor>>,
    excentric: SpatialExcentricSpec,
    dragCallout: (@Composable (SpatialId) -> Unit)?,
    dragCalloutSpec: SpatialDragCalloutSpec,
    connect: SpatialConnectState?,
    collector: ItemsCollector,
    dragMode: SpatialDragMode,
    snapToGrid: Boolean,
    dragConstraint: SpatialDragConstraint,
    itemDecoration: SpatialItemDecoration,
    appearTracker: SpatialAppearTracker,
    placementPolicy: SpatialPlacementPolicy,
    semanticsDescription: ((SpatialId) -> String)?,
    labelFrameState: State<SpatialLabelFrame>,
    emphasis: SpatialEmphasisSpec,
    resolvedEmphasisState: State<SpatialEmphasis?>,
) {
    // Modifier order matters here. clipToBounds comes before drawBehind, so the background is
    // clipped to the canvas. In Compose, earlier pointerInput modifiers are outer, so the later
    // tap handlers get the main pointer pass before the pan, camera and wheel handlers above them.
    Box(
        modifier =
            modifier
                .testTag(SpatialTestTags.canvas)
                .then(
                    if (contentDescription != null) {
                        // The semantics label is attached only when a description is given;
                        // otherwise the plain Modifier leaves the chain unchanged.
                        Modifier.semantics { semanticsContentDescription(contentDescription, this) }
                    } else {
                        Modifier
                    },
                )
                .clipToBounds()
                .drawBehind { drawBehindStyleBackground(style, this) }
                .onSizeChanged { size -> onViewportSizeChangedTo(viewport, size) }
                .onGloballyPositioned { coordinates -> setViewportRootCoordinates(viewport, coordinates) }
                .pointerInput(
                    viewport,
                    remember(currentConnect, viewport) {
                        // The handler is remembered with the same values it captures, so it is
                        // rebuilt only when the connect holder or the viewport changes. Keying on
                        // the State holder rather than its value lets one handler survive value
                        // changes.
                        PointerPositionTracker(currentConnect, viewport, latestPointerSpace)
                    },
                )
                .onPreviewKeyEvent(remember { SpaceHeldKeyHandler(spaceHeld) })
                // Grab cursor while the space key is held or a pointer pan is running.
                .pointerHoverIcon(
                    if (!isSpaceHeld(spaceHeld) && !isPointerPanActive(pointerPanActive)) {
                        // The icon is chosen during composition from both flags, so it changes
                        // only when a recomposition sees new values.
                        PointerIcon.Default
                    } else {
                        spatialGrabCursor
                    },
                )
                .pointerInput(
                    viewport,
                    currentScrollPolicy,
                    remember(currentScrollPolicy, viewport, cameraScope) {
                        // The scroll policy holder is both a pointerInput key and a remember key,
                        // so replacing the holder restarts this gesture block with a freshly built
                        // handler.
                        ScrollGestureHandler(currentScrollPolicy, viewport, cameraScope)
                    },
                )
                .pointerInput(viewport, remember(viewport) { GestureTransformHandler(viewport) })
                .pointerInput(
                    viewport,
                    state,
                    currentInteractions,
                    block =
                        remember(viewport, state, currentInteractions) {
                            // Pan and marquee share one handler. It receives the same
                            // pointerPanActive and spaceHeld holders the hover icon reads, and the
                            // marqueeRect holder the world-layer drawing reads.
                            SpatialCanvasGestureHandler(
                                viewport,
                                state,
                                currentInteractions,
                                pointerPanActive,
                                spaceHeld,
                                marqueeRect,
                            )
                        },
                )
                .pointerInput(
                    state,
                    density,
                    remember(state, viewport, density, cameraScope) {
                        // Density and the camera coroutine scope are remember keys, so a change to
                        // either one produces a new camera handler.
                        SpatialGestureHandler(state, viewport, density, cameraScope)
                    },
                )
                .pointerInput(
                    state,
                    edges,
                    curveBulge,
                    edgeHitTolerancePx,
                    curveBaseBulge,
                    block = remember(
                        currentInteractions,
                        viewport,
                        currentMarquee,
                        currentConnect,
                        state,
                        edges,
                        curveBulge,
                        edgeHitTolerancePx,
                        currentFanIndices,
                        currentPortsState,
                        curveBaseBulge,
                        currentEdgeRouting,
                        currentRoutingPlanState,
                    ) {
                        // The tap handler receives every input that shapes an edge: bulge, base
                        // bulge, fan indices, ports and routing. Edge drawing below uses the same
                        // values, so hit testing follows the drawn curves, and a change to any of
                        // them rebuilds the handler.
                        SpatialTapHandler(
                            currentInteractions,
                            viewport,
                            currentMarquee,
                            currentConnect,
                            state,
                            edges,
                            curveBulge,
                            edgeHitTolerancePx,
                            currentFanIndices,
                            currentPortsState,
                            curveBaseBulge,
                            currentEdgeRouting,
                            currentRoutingPlanState,
                        )
                    },
                )
                .then(
                    if (interactions.onSecondaryTap != null) {
                        // Added only when onSecondaryTap is set, so without that callback no
                        // pointer handler for secondary taps exists. Switching the callback
                        // between null and non-null changes the modifier chain.
                        Modifier.pointerInput(
                            state,
                            remember(currentInteractions) { SpatialSecondaryTapHandler(currentInteractions) },
                        )
                    } else {
                        Modifier
                    },
                ),
    ) {
        // Recomputed from the current edge list and the selected edges, then used only by the
        // world-layer edge drawing.
        val edgeHighlightBoosts = rememberEdgeHighlightBoosts(edges, state.selection.selectedEdges)
        // World layer: transformed by the viewport, with the grid and edges drawn behind the items.
        Box(
            modifier =
                Modifier
                    .graphicsLayer { applyViewportLayer(viewport, this) }
                    .drawBehind {
                        // This drawBehind sits inside the graphicsLayer, so the grid, underlay,
                        // edges and marquee rectangle are drawn in world coordinates and move with
                        // pan and zoom. They always appear behind the items laid out in this Box.
                        drawBehindContent(
                            grid,
                            gridSpacingPx,
                            state,
                            underlay,
                            edges,
                            curveBulge,
                            edgeHighlightBoosts,
                            style,
                            fanIndexByEdge,
                            edgePortsState,
                            edgeEmphasisAlphas,
                            maxFanIndex,
                            edgeRouting,
                            routingPlanState,
                            marqueeRect,
                            this,
                        )
                    },
        ) {
            if (connect != null) {
                // Composed before the items layout, so the thread sits beneath the items. It gets
                // latestPointerSpace, the same holder handed to the connect pointer tracking.
                SpatialConnectThread(state, connect.from, connect.stroke, latestPointerSpace)
            }
            // While a connection is being drawn, item dragging is disabled.
            SpatialItemsLayout(
                state,
                collector.entries,
                edges,
                if (connect != null) SpatialDragMode.Disabled else dragMode,
                snapToGrid,
                gridSpacingPx,
                dragConstraint,
                if (connect != null) {
                    // During a connection, the interactions are copied with
                    // SpatialConnectDropHandler(connect) as their first constructor value. The
                    // handler is remembered per connect value, so it is rebuilt only when connect
                    // changes.
                    interactions.copy(remember(connect) { SpatialConnectDropHandler(connect) })
                } else {
                    interactions
                },
                itemDecoration,
                appearTracker,
                emphasisOf(resolvedEmphasisState),
                placementPolicy,
                semanticsDescription,
            )
            if (edgeLabel != null) {
                // Labels are placed inside the world Box, so they move with the viewport. Emphasis
                // alphas are passed only when labelsFollowEmphasis is set, otherwise an empty map,
                // and a null resolved emphasis yields an empty edge set.
                SpatialEdgeLabelsLayout(
                    state,
                    edges,
                    style.edgeLabelStyle,
                    labelFrameState,
                    labelAnchorsState,
                    if (emphasis.labelsFollowEmphasis) edgeEmphasisAlphas else emptyMap(),
                    emphasisOf(resolvedEmphasisState)?.edges ?: emptySet(),
                    edgeLabel,
                )
            }
        }
        // This needs both a label renderer and a focus point. As a later child of the outer Box,
        // the overlay is drawn in screen space above the world layer.
        if (edgeLabel != null && excentricFocus != null) {
            SpatialExcentricLabelsOverlay(
                state,
                edges,
                labelAnchorsState,
                excentricFocus,
                excentric,
                edgeLabel,
            )
        }
        if (dragCallout != null) {
            // As the last child, the callout is drawn above every other layer. It receives the
            // dragging item read from state on each composition.
            SpatialDragCalloutOverlay(
                state,
                state.draggingItem,
                dragCalloutSpec,
                dragCallout,
            )
        }
    }
}
