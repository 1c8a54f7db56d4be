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
package io.github.telsaza.spatial

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope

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
    currentConnect: State<*>,
    currentScrollPolicy: State<*>,
    cameraScope: CoroutineScope,
    state: SpatialCanvasState,
    currentInteractions: State<*>,
    density: Density,
    edges: List<SpatialEdge>,
    currentMarquee: State<*>,
    curveBulge: Float,
    edgeHitTolerancePx: Float,
    currentFanIndices: State<*>,
    currentPortsState: State<*>,
    curveBaseBulge: Float,
    currentEdgeRouting: State<*>,
    currentRoutingPlanState: State<*>,
    interactions: SpatialCanvasInteractions,
    latestPointerSpace: MutableState<Offset>,
    spaceHeld: MutableState<Boolean>,
    pointerPanActive: MutableState<Boolean>,
    marqueeRect: MutableState<*>,
    grid: SpatialGrid,
    gridSpacingPx: Float,
    underlay: Function2<*, *, *>?,
    fanIndexByEdge: Map<SpatialEdge, Int>,
    edgePortsState: State<*>,
    edgeEmphasisAlphas: Map<SpatialEdge, Float>,
    maxFanIndex: Int,
    edgeRouting: SpatialEdgeRoutingSpec,
    routingPlanState: State<*>,
    edgeLabel: (@Composable SpatialEdgeLabelScope.() -> Unit)?,
    excentricFocus: Offset?,
    labelAnchorsState: State<*>,
    excentric: SpatialExcentricSpec,
    dragCallout: Function3<*, *, *>?,
    dragCalloutSpec: SpatialDragCalloutSpec,
    connect: SpatialConnectState?,
    collector: ItemsCollector,
    dragMode: SpatialDragMode,
    snapToGrid: Boolean,
    dragConstraint: SpatialDragConstraint,
    itemDecoration: SpatialItemDecoration,
    appearTracker: SpatialAppearTracker,
    placementPolicy: SpatialPlacementPolicy,
    semanticsDescription: Function1<*, *>,
    labelFrameState: State<*>,
    emphasis: SpatialEmphasisSpec,
    resolvedEmphasis: State<SpatialEmphasis?>,
) {
    // Modifier order matters here. clipToBounds comes before drawBehind, so the background is
    // clipped to the canvas. In Compose, earlier pointerInput modifiers are outer, so the later
    // tap handlers get the main pointer pass before the pan, camera and wheel handlers above them.
    Box(
        modifier =
            modifier
                .testTag("spatial:canvas")
                .then(
                    if (contentDescription != null) {
                        // The semantics label is attached only when a description is given;
                        // otherwise the plain Modifier leaves the chain unchanged.
                        Modifier.semantics { semanticsLabel(contentDescription, this) }
                    } else {
                        Modifier
                    },
                )
                .clipToBounds()
                .drawBehind { canvasBackgroundDraw(style, this) }
                .onSizeChanged { size -> viewportSizeChanged(viewport, size) }
                .onGloballyPositioned { coordinates -> viewportPositioned(viewport, coordinates) }
                .pointerInput(
                    viewport,
                    remember(currentConnect, viewport) {
                        // The handler is remembered with the same values it captures, so it is
                        // rebuilt only when the connect holder or the viewport changes. Keying on
                        // the State holder rather than its value lets one handler survive value
                        // changes.
                        connectPointerTracking(currentConnect, viewport, latestPointerSpace)
                    },
                )
                .onPreviewKeyEvent(remember { spaceKeyHandler(spaceHeld) })
                // Grab cursor while the space key is held or a pointer pan is running.
                .pointerHoverIcon(
                    if (!isSpaceHeld(spaceHeld) && !isPointerPanActive(pointerPanActive)) {
                        // The icon is chosen during composition from both flags, so it changes
                        // only when a recomposition sees new values.
                        PointerIcon.Default
                    } else {
                        SpatialGrabCursor
                    },
                )
                .pointerInput(
                    viewport,
                    currentScrollPolicy,
                    remember(currentScrollPolicy, viewport, cameraScope) {
                        // The scroll policy holder is both a pointerInput key and a remember key,
                        // so replacing the holder restarts this gesture block with a freshly built
                        // handler.
                        scrollPolicyHandler(currentScrollPolicy, viewport, cameraScope)
                    },
                )
                .pointerInput(viewport, remember(viewport) { viewportWheelHandler(viewport) })
                .pointerInput(
                    viewport,
                    state,
                    currentInteractions,
                    block =
                        remember(viewport, state, currentInteractions) {
                            // Pan and marquee share one handler. It receives the same
                            // pointerPanActive and spaceHeld holders the hover icon reads, and the
                            // marqueeRect holder the world-layer drawing reads.
                            panAndMarqueeHandler(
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
                    viewport,
                    remember(state, viewport, density, cameraScope) {
                        // Density and the camera coroutine scope are remember keys, so a change to
                        // either one produces a new camera handler.
                        cameraGestureHandler(state, viewport, density, cameraScope)
                    },
                )
                .pointerInput(
                    state,
                    edges,
                    remember(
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
                        canvasTapHandler(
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
                            remember(currentInteractions) { secondaryTapHandler(currentInteractions) },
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
                    .graphicsLayer { viewportLayer(viewport, this) }
                    .drawBehind {
                        // This drawBehind sits inside the graphicsLayer, so the grid, underlay,
                        // edges and marquee rectangle are drawn in world coordinates and move with
                        // pan and zoom. They always appear behind the items laid out in this Box.
                        gridDecorationDraw(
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
                    // connectTapHandler(connect) as their first constructor value. The handler is
                    // remembered per connect value, so it is rebuilt only when connect changes.
                    interactions.copy(remember(connect) { connectTapHandler(connect) })
                } else {
                    interactions
                },
                itemDecoration,
                appearTracker,
                spatialEmphasisOf(resolvedEmphasis),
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
                    spatialEmphasisOf(resolvedEmphasis)?.edges ?: emptySet(),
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
