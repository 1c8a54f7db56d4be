/*
 * SpatialCanvas copies its configuration into the shared SpatialCanvasState after every
 * composition. It restores a persisted snapshot once and can auto-save later snapshots on a
 * background dispatcher. It then measures the viewport and hands rendering to an inner
 * SpatialCanvas overload, passing a per-item host and slots that receive the state.
 * SpatialItemHost wraps each world item with hover, drag, tap, secondary-tap, test tag and
 * semantics handling. While a drag runs it writes positions straight into the state, and it
 * settles the position and bounds on drop. The state is the one shared object: the outer function
 * writes its settings, item hosts read and move positions, and callbacks leave through
 * state.interactions.
 */
package io.github.telsaza.spatial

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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.round
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Persistent infinite spatial canvas for map-like, diagram-like, board-like, whiteboard-like,
 * game-like, design-tool-like, and IoT-dashboard-like surfaces.
 *
 * Pan, zoom, and drag operate directly in world coordinates.
 */
@Composable
public fun SpatialCanvas(
    state: SpatialCanvasState,
    modifier: Modifier = Modifier,
    worldBounds: SpatialRect? = null,
    infinite: Boolean = true,
    theme: SpatialTheme = SpatialTheme.Default,
    gestures: SpatialGestureConfig = SpatialGestureConfig.Default,
    drawing: SpatialDrawingConfig = SpatialDrawingConfig.Default,
    annotations: SpatialAnnotationModes = SpatialAnnotationModes.None,
    spatialIndex: SpatialIndexConfig = SpatialIndexConfig.Default,
    rotation: SpatialRotationConfig = SpatialRotationConfig.Default,
    focusModifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    semanticsConfiguration: SpatialSemanticsConfig = SpatialSemanticsConfig.Default,
    controlsModifier: Modifier = Modifier,
    zoomControlsModifier: Modifier = Modifier,
    // Designer/editor hooks (all default to inert).
    grid: SpatialGridConfig = SpatialGridConfig.None,
    resize: SpatialResizeConfig? = null,
    rotate: SpatialRotateConfig? = null,
    drag: SpatialDragConfig = SpatialDragConfig.Default,
    link: SpatialLinkConfig? = null,
    keyBindings: SpatialKeyBindings? = null,
    panelsEnabled: Boolean = false,
    persistence: SpatialPersistenceConfig = SpatialPersistenceConfig.None,
    resolveCollision: SpatialCollisionResolver? = null,
    collisionPolicy: SpatialCollisionPolicy = SpatialCollisionPolicy.Allow,
    // Aware slots: receive the state scope.
    contextMenu: (@Composable SpatialStateScope.(contentLocal: Offset, world: Offset) -> Unit)? = null,
    hud: @Composable SpatialStateScope.() -> Unit = {},
    minimap: @Composable SpatialStateScope.() -> Unit = {},
    selectionActions: @Composable SpatialStateScope.() -> Unit = {},
    panels: @Composable SpatialStateScope.() -> Unit = {},
    background: @Composable () -> Unit = {},
    controls: @Composable SpatialStateScope.() -> Unit = {},
    zoomControls: (@Composable SpatialStateScope.() -> Unit)? = {},
    overlays: @Composable () -> Unit = {}
) {
    // Runs after every successful composition, so the state always carries the latest parameter
    // values; gridSnap is true only for SpatialGridMode.Snap, so an Overlay grid leaves it false.
    SideEffect {
        state.infinite = infinite
        state.gridSpacingPx = grid.spacingPx
        state.gridSnap = grid.mode == SpatialGridMode.Snap
        state.gridOfItems = grid.gridOfItems
        state.gridItemSize = grid.itemSize
        state.collisionPolicy = collisionPolicy
        state.annotationModes = annotations
        state.drawingGestureDetector = drawing.gestureDetector
        state.primaryTemplate = drawing.primaryTemplate
        state.isTemplate = drawing.isTemplate
        state.templates = drawing.templates
        state.selectTemplate = drawing.onTemplateSelected
        state.screenShapeRenderer = drawing.screenShapeRenderer
        state.spatialIndexConfig = spatialIndex
        state.rotationConfig = rotation
    }
    SideEffect { state.panelsEnabled = panelsEnabled }
    // alive is set true after each composition and cleared below when this state leaves
    // composition or is replaced; the auto-save flow observes it through isAlive.
    SideEffect { state.alive = true }
    DisposableEffect(state) { onDispose { state.alive = false } }
    // One-time restore of persisted state.
    LaunchedEffect(state, persistence) {
        // Keyed on state and persistence, so the restore runs again only when either object
        // changes; a null read leaves the state untouched.
        if (persistence.restore) persistence.store.read()?.let { state.applySnapshot(it) }
    }
    // Auto-save needs both save and autoSave and runs on persistence.dispatcher. hot holds at most
    // one pending snapshot. The collector and the writer coroutine both take from it with
    // getAndSet, so a snapshot taken from it is written only by whichever side took it.
    LaunchedEffect(state, persistence) {
        if (persistence.save && persistence.autoSave) {
            withContext(persistence.dispatcher) {
                val hot = AtomicReference<SpatialCanvasSnapshot?>()
                coroutineScope {
                    val writer = launch {
                        // Each pass drains hot, unless the previous pass just woke from a wait or
                        // wrote something. It then drains again: if that wrote a snapshot it loops
                        // at once, otherwise it suspends until hot is non-null. Any throwable from
                        // the wait, cancellation included, ends the loop.
                        var replay = false
                        while (true) {
                            if (!replay) hot.getAndSet(null)?.let { persistence.store.write(it) }
                            replay = false
                            if (hot.getAndSet(null)?.let { persistence.store.write(it) } != null) {
                                replay = true
                            } else {
                                try {
                                    hot.awaitNotNull()
                                    replay = true
                                } catch (t: Throwable) {
                                    break
                                }
                            }
                        }
                    }
                    // When restoring from a flow-backed store, the first emission is not written back.
                    val shouldIgnoreFirst =
                        persistence.restore && (persistence.store.read() as? Flow<*>) !== null
                    // seenFirst marks the first emitted snapshot, so a flow-backed restore is not
                    // immediately written back to the store it came from.
                    var seenFirst = false
                    snapshotFlow(state::isAlive, state::snapshot).collect { snapshot ->
                        val firstEmission = !seenFirst
                        seenFirst = true
                        // A snapshot is published only when DidChange returns true for it under
                        // the configured encoding, and never as the first emission when
                        // shouldIgnoreFirst holds.
                        if (DidChange(snapshot, persistence.encoding) && !(shouldIgnoreFirst && firstEmission)) {
                            // Stores the new snapshot as pending. Any snapshot these exchanges
                            // hand back is written here on the collector instead of waiting for
                            // the writer to pick it up.
                            hot.getAndSet(snapshot)?.let { persistence.store.write(it) }
                            if (hot.getAndSet(snapshot)?.let { persistence.store.write(it) } != null) {
                                hot.getAndSet(null)?.let { persistence.store.write(it) }
                            }
                        }
                    }
                    // Runs once collection ends. Cancelling the writer makes its wait throw and
                    // stop, and the final drain writes whatever snapshot is still pending.
                    coroutineContext.cancelChildren()
                    hot.getAndSet(null)?.let { persistence.store.write(it) }
                }
            }
        }
    }
    // Stays IntSize.Zero until the Box below reports its first size; each new size is mirrored
    // into state.viewportSizePx.
    var viewportSize by remember { mutableStateOf(IntSize.Zero) }
    SideEffect { state.viewportSizePx = viewportSize }
    val snappedItem: ((SpatialId, Offset) -> Offset)? = when {
        !grid.gridOfItems -> null
        grid.mode == SpatialGridMode.Overlay && grid.spacingPx > 0f -> { id, topLeft ->
            val size = (state.hostFor(id) as SpatialItem).size
            val step = grid.spacingPx
            Offset(
                round(round((topLeft.x + size.width / 2f) / step) * step - size.width / 2f),
                round(round((topLeft.y + size.height / 2f) / step) * step - size.height / 2f)
            )
        }
        grid.mode == SpatialGridMode.Snap -> { id, topLeft ->
            grid.snap((state.hostFor(id) as SpatialItem).snapMetadata, topLeft)
        }
        else -> null
    }
    // Bounds sync only for infinite states.
    val transformMargin = SpatialCanvasMinTransformable
    // The drag-commit and primary-activation hooks are refreshed after every composition, like the
    // other drawing settings above.
    SideEffect {
        state.dragCommitDispatch = drawing.dispatchOperation
        state.onPrimaryActivated = drawing.onPrimaryTemplateActivated
    }
    // onSizeChanged feeds viewportSize; the theme color is painted first and the background slot
    // is layered over it.
    Box(
        modifier = modifier.onSizeChanged { viewportSize = it }.background(theme.backgroundColor).overlaySlot(background)
    ) {
        val viewportScroll = rememberScrollState()
        // Builds the host for each item id. Dragging is disabled whenever a drawing gesture
        // detector is installed, leaving pointer drags to drawing. Snap-on-drop needs snapOnDrop,
        // gridOfItems and a positive spacing all at once.
        val itemContent: @Composable (SpatialId, @Composable () -> Unit) -> Unit = { id, nodeContent ->
            SpatialItemHost(
                id = id,
                state = state,
                dragMode = if (state.drawingGestureDetector != null) SpatialDragMode.Disabled else state.itemDragMode,
                snapToGridOnDrop = grid.snapOnDrop && grid.gridOfItems && grid.spacingPx > 0f,
                gridSpacingPx = grid.spacingPx,
                dragConstraint = drag.constraint,
                interactions = state.interactions,
                itemDecoration = state.itemDecoration,
                appearTracker = state.appearTracker,
                emphasis = state.itemEmphasis,
                semanticsDescription = state.semanticsDescription(id.value),
                content = nodeContent
            )
        }
        // Panning and bounds syncing follow infinite. A pointer scroll event is forwarded with the
        // same position in both position fields, and the context menu gets the content-local point
        // plus its world point from screenToWorld.
        SpatialCanvas(
            viewportSize = viewportSize,
            viewportScroll = viewportScroll,
            state = state,
            worldBounds = worldBounds,
            gestures = gestures,
            contentPadding = contentPadding,
            infinite = infinite,
            transformMargin = transformMargin,
            theme = theme,
            onPointerScrollEvent = state.interactions.onPointerEvent?.let { pointer ->
                { position, vector -> pointer.invoke(SpatialPointerEvent(position, position, vector)) }
            },
            syncBounds = infinite,
            focusModifier = focusModifier,
            onPrimarySecondaryTap = state.interactions.onPrimarySecondaryTap,
            itemContent = itemContent,
            hostItemModifier = { id -> Modifier.itemWorldFrame(state, id) },
            gridBackground = { grid.Render(state) },
            annotationLayer = { AnnotationLayer(state, drawing, annotations, resize, rotate, link, keyBindings) },
            overlayModifier = Modifier.overlaySlot(controlsModifier, alignment = Alignment.TopStart),
            zoomModifier = Modifier.overlaySlot(zoomControlsModifier, alignment = Alignment.TopEnd),
            minimap = { minimap(state) },
            contextMenu = { position, _ ->
                contextMenu?.invoke(this, position, state.screenToWorld(position))
            },
            hud = { hud(state) },
            controls = { controls(state) },
            zoomControls = zoomControls?.let { slot -> { slot(state) } },
            overlays = overlays,
            selectionActions = { selectionActions(state) },
            panels = { panels(state) }
        )
    }
}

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
    emphasis: SpatialEmphasis,
    semanticsDescription: String?,
    content: @Composable () -> Unit
) {
    // Drives both the hover callback and the hovered flag that goes into the item's visual state.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    // The effect exists only while a hover callback is set, and it restarts on every hover change.
    // When the pointer enters it reports this id; when it leaves it reports null.
    if (interactions.onItemHover != null) {
        // Reports the hovered item, or null once the pointer leaves it.
        LaunchedEffect(hovered) {
            interactions.onItemHover.invoke(if (hovered) id else null)
        }
    }
    var dragging by remember { mutableStateOf(false) }
    // Releasing on dispose means an item that leaves composition mid-drag does not keep the
    // state's drag marker.
    DisposableEffect(id, state) {
        onDispose { state.releaseDrag(id) }
    }
    // The pointerInput block below is keyed only on id and dragMode. This holder lets it read the
    // newest constraint without restarting the gesture; other captured values keep their
    // launch-time state.
    val currentDragConstraint = rememberUpdatedState(dragConstraint)
    var itemModifier: Modifier = Modifier.hoverable(interactionSource)
    if (dragMode != SpatialDragMode.Disabled) {
        // Restarts the detector only when the id or drag mode changes.
        itemModifier = itemModifier.pointerInput(id, dragMode) {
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
                    dragScope(state, id)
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
                    state.position(id).snapToGrid(gridSpacingPx)
                } else {
                    state.position(id)
                }
                // The constraint gets the final say over the dropped position.
                val settled = currentDragConstraint.value.constrain(id, dropped, dragScope(state, id))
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
        itemModifier = itemModifier.pointerInput(id) {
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
