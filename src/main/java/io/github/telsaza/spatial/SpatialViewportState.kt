/*
 * Creates viewport state once per composition slot and restores it after recreation through the
 * class's saver.
 */
package io.github.telsaza.spatial

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.exponentialDecay
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.util.lerp
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** Creates surface-owned viewport state that survives configuration recreation when saveable. */
@Composable
public fun rememberSpatialViewportState(
    initialScale: Float = 1f,
    minScale: Float = 0.2f,
    maxScale: Float = 3f,
    camera: SpatialCameraSpec = SpatialCameraSpec()
): SpatialViewportState {
    // The saver gets the same scale limits and camera, so a restored state keeps them.
    // initialScale only matters on first creation.
    return rememberSaveable(
        saver = SpatialViewportState.saver(minScale, maxScale, camera)
    ) { SpatialViewportState(initialScale, minScale = minScale, maxScale = maxScale, camera = camera) }
}

/*
 * Holds a zoom-and-pan camera as a scale and an offset in Compose state, and maps between screen
 * pixels and content space with `screen = space * scale + offset`. Gestures write the camera
 * directly through panBy, zoomBy and applyGesture; when a gesture ends, onGestureEnd either coasts
 * with a decay or settles back within bounds. The suspend methods animateTo, animateToRect and
 * animateZoomBy instead run one progress animation that interpolates scale and offset together.
 * Every animated motion runs as a child job recorded in motionJob, so any gesture or newer motion
 * cancels it first. A framed rect is remembered so that a viewport resize can re-frame the camera.
 */

/**
 * State holder for a [SpatialViewport].
 *
 * The state holds the camera as [scale] and [offset]. Gestures update these
 * fields directly and settle through the bounds policy of the camera spec,
 * the same policy used by animated camera operations.
 *
 * Key invariants:
 *
 * - `screen = space * scale + offset`
 * - `space = (screen - offset) / scale`.
 * - `scale` is always kept in `[minScale, maxScale]`.
 *
 * Bounds and camera defaults are tuned via [SpatialBoundsPolicy] and [SpatialCameraSpec].
 */
@Stable
public class SpatialViewportState(
    initialScale: Float = 1f,
    initialOffset: Offset = Offset.Zero,
    /**
     * The minimum allowed [scale]. Zoom gestures and imperative zoom calls are
     * clamped so the content cannot be shrunk below this factor.
     */
    public val minScale: Float = 0.2f,
    /**
     * The maximum allowed [scale]. Zoom gestures and imperative zoom calls are
     * clamped so the content cannot be enlarged above this factor.
     */
    public val maxScale: Float = 3f,
    internal val camera: SpatialCameraSpec = SpatialCameraSpec(),
) {

    /** The current zoom factor (mutable, Compose state). */
    public var scale: Float by mutableStateOf(initialScale.coerceIn(minScale, maxScale))
        private set

    /** The current pan offset of the content within the viewport (mutable, Compose state). */
    public var offset: Offset by mutableStateOf(initialOffset)
        private set

    /**
     * The measured size of the viewport in pixels.
     *
     * Zero until the viewport is laid out; fitting is skipped until then.
     */
    public var viewportSize: IntSize by mutableStateOf(IntSize.Zero)
        /**
         * Written by the viewport itself; callers should go through onViewportSizeChanged so that
         * framing and centering are kept.
         */
        internal set

    /**
     * The rect + padding last framed by [refitIfPossible] or [animateToRect],
     * replayed by [onViewportSizeChanged] so a framed camera stays framed when
     * the viewport resizes.
     *
     * Cleared by every gesture, raw [snapTo] and other explicit camera moves, so
     * a user who has navigated away is never force-snapped back. Content that
     * moves is not tracked: a resize re-frames against the cached rect.
     */
    private var framed: Pair<Rect, Float>? = null

    /**
     * The pixel bounds of the **interactive content**. This is the pan-clamp
     * domain of [SpatialBoundsPolicy] and, together with [decorationBounds], the
     * framing population for [fitToContent]. Zero when empty.
     */
    public var contentBounds: Rect by mutableStateOf(Rect.Zero)
        internal set

    /**
     * Optional pixel bounds that frame the camera but are **not** interactive
     * content. Unioned with [contentBounds] in [framingBounds] so a fit does not
     * crop decorations at the edges, without inflating the pan range. Zero when empty.
     */
    public var decorationBounds: Rect by mutableStateOf(Rect.Zero)

    /**
     * The viewport inset partitions — occluded edge strips in pixels (status bar,
     * display cutout, keyboard, dock, …). The camera maps onto this inset-excluded
     * usable rect ([visibleRect]). Defaults to zero (whole viewport).
     */
    public var insets: Rect by mutableStateOf(Rect.Zero)

    /**
     * The composition's **root coordinates**, used by [localToScreen] to map layout
     * positions into the viewport's screen pixels. Null until the composition is
     * laid out; [localToScreen] then returns positions unchanged.
     */
    public var rootCoordinates: LayoutCoordinates? by mutableStateOf(null)
        internal set

    /**
     * The in-flight animated motion (a settle, a coast or an imperative animation),
     * cancelled when a new gesture starts so motion never fights the finger.
     */
    private var motionJob: Job? = null

    /** The reduced-motion toggle from [camera]. */
    public val reducedMotion: Boolean get() = camera.reducedMotion

    /** True when the camera is framed and a viewport resize will re-frame it. */
    public val isFramed: Boolean get() = framed != null

    /**
     * Applies a new measured viewport size. A framed camera is re-framed; otherwise,
     * when the framing bounds left the visible area and cannot be refit, the
     * space point at the visible center is kept there.
     */
    public fun onViewportSizeChanged(newSize: IntSize) {
        // oldSize is read before the write below, so the old visible center can be converted using
        // the old visible rect.
        val oldSize = viewportSize
        // An unchanged size is ignored, so repeated layout passes cause no re-framing or motion
        // cancellation.
        if (newSize == oldSize) return
        // Adjusting the camera only makes sense between two real sizes. The first layout (zero to
        // a size) and a collapse to zero just store the new size further down.
        if (oldSize != IntSize.Zero && newSize != IntSize.Zero) {
            // Computed while viewportSize still holds the old size, so this is the space point
            // that sat at the old visible center.
            val oldCenterSpace = screenToSpace(visibleCenter())
            viewportSize = newSize
            val frame = framed
            if (frame != null) {
                cancelMotion()
                snapToRect(frame.first, frame.second)
                // Keeps framed mode set, so each later resize frames the same rect and padding
                // again.
                framed = frame
            } else if (!framingBoundsVisible() && !refitIfPossible()) {
                // Solves spaceToScreen(oldCenterSpace) == visibleCenter() for the offset. For
                // example, with scale 2, space point (50,50) and a new center (300,200), the
                // offset becomes (200,100).
                offset = visibleCenter() - oldCenterSpace * scale
            }
            return
        }
        viewportSize = newSize
    }

    /**
     * Snaps the camera to frame [framingBounds] with [paddingPx] and enters framed
     * mode. Returns false when the viewport or the bounds are still empty.
     */
    internal fun refitIfPossible(paddingPx: Float = 48f): Boolean {
        val bounds = framingBounds
        // Refitting needs a laid-out viewport and bounds with positive area; otherwise the camera
        // is left untouched and the caller is told so.
        if (viewportSize == IntSize.Zero || bounds.width <= 0f || bounds.height <= 0f) return false
        cancelMotion()
        snapToRect(bounds, paddingPx)
        // Records the rect and padding that were framed, so onViewportSizeChanged can replay them.
        framed = bounds to paddingPx
        return true
    }

    /**
     * True when [framingBounds] overlap the visible area in space coordinates, or
     * when either the bounds or the visible area are empty.
     */
    internal fun framingBoundsVisible(): Boolean {
        val bounds = framingBounds
        // Empty bounds count as visible, which stops onViewportSizeChanged from recentering on
        // nothing.
        if (bounds.width <= 0f || bounds.height <= 0f) return true
        val visible = visibleRect()
        if (visible.width <= 0f || visible.height <= 0f) return true
        // The visible rect's corners are taken into space coordinates, so the overlap test runs in
        // the same space as the bounds.
        val topLeft = screenToSpace(visible.topLeft)
        val bottomRight = screenToSpace(visible.bottomRight)
        // Strict inequalities mean bounds that only touch an edge of the view count as not
        // visible.
        return bounds.left < bottomRight.x && bounds.right > topLeft.x &&
            bounds.top < bottomRight.y && bounds.bottom > topLeft.y
    }

    /** Instantly frames [bounds] within [visibleRect] with [paddingPx]; a no-op for an empty rect or no room. */
    private fun snapToRect(bounds: Rect, paddingPx: Float) {
        if (bounds.width <= 0f || bounds.height <= 0f) return
        val visible = visibleRect()
        // Padding is taken off both sides of each axis.
        val availableWidth = visible.width - paddingPx * 2
        val availableHeight = visible.height - paddingPx * 2
        if (availableWidth <= 0f || availableHeight <= 0f) return
        // The smaller ratio fits both axes. For example, a visible rect of 1000×800 with padding
        // 48 leaves 904×704; bounds of 452×176 give ratios 2 and 4, so the scale is 2.
        val newScale = minOf(availableWidth / bounds.width, availableHeight / bounds.height)
            .coerceIn(minScale, maxScale)
        // Puts the bounds center at the visible center: a visible center of (500,400) and a bounds
        // center of (100,50) at scale 2 give an offset of (300,300).
        applySnapshot(newScale, visible.center - bounds.center * newScale)
    }

    // --- Coordinate conversion (derived, clamp-free) ---

    /** Converts a point in screen (viewport) pixels to space coordinates. */
    public fun screenToSpace(screen: Offset): Offset = (screen - offset) / scale

    /** Converts a point in space coordinates to screen (viewport) pixels. */
    public fun spaceToScreen(space: Offset): Offset = space * scale + offset

    /**
     * Converts a layout coordinate in [source] space to this viewport's screen pixels by
     * measuring the source against the viewport's root coordinates. Falls back to
     * [localPosition] as-is until the viewport reports its root coordinates.
     */
    public fun localToScreen(source: LayoutCoordinates, localPosition: Offset): Offset {
        // Before layout there is no root to measure against, so the position is returned
        // unchanged.
        val root = rootCoordinates ?: return localPosition
        // Compose's localPositionOf expresses the source's local point in the root's coordinate
        // system.
        return root.localPositionOf(source, localPosition)
    }

    /** The perceived on-screen size of a [base] size at the current zoom. */
    public fun perceivedSize(base: Dp): Dp = base * scale

    // --- Programmatic control ---

    /**
     * Pans the content by the given screen-pixel [delta].
     *
     * The drag is resisted by the camera's bounds policy; [settleBounds] brings
     * the camera back within bounds once the gesture ends.
     */
    public fun panBy(delta: Offset) {
        // A pan stops any running motion and leaves framed mode, so a later resize will not snap
        // the camera back.
        cancelMotion()
        framed = null
        // The new offset comes from resistPan, given the bounds policy, the current camera, the
        // viewport size and contentBounds.
        offset = camera.boundsPolicy.resistPan(offset, delta, scale, viewportSize, contentBounds)
    }

    /**
     * Zooms by the multiplicative [factor], keeping [focusScreen] anchored to the
     * same space point.
     */
    public fun zoomBy(factor: Float, focusScreen: Offset = visibleCenter()) {
        cancelMotion()
        framed = null
        // For example, at scale 2.5 with maxScale 3, a factor of 2 yields 3. If the scale is
        // already at a limit the result is unchanged and the method returns early.
        val newScale = (scale * factor).coerceIn(minScale, maxScale)
        if (newScale == scale) return
        // The focus point is converted with the old scale before the scale changes; the order
        // matters for the anchor.
        val spacePoint = screenToSpace(focusScreen)
        scale = newScale
        // Re-solves the offset so the focus stays fixed. From scale 1 and offset zero, a factor of
        // 2 at (100,100) gives an offset of (-100,-100), and (100,100) in space still maps to
        // (100,100).
        offset = focusScreen - spacePoint * scale
    }

    /**
     * Applies one frame of a multi-touch gesture: an optional [zoom] factor about
     * the gesture [centroidScreen], then a [pan] translation.
     */
    public fun applyGesture(pan: Offset, zoom: Float, centroidScreen: Offset) {
        cancelMotion()
        // Zoom runs before pan so that it anchors on the centroid with the pre-pan offset. Both
        // calls also cancel motion and clear framed mode.
        if (zoom != 1f) zoomBy(zoom, centroidScreen)
        if (pan != Offset.Zero) panBy(pan)
    }

    /**
     * Smoothly flies the camera so [spaceCenter] (a space point) sits at
     * [screenAnchor] (the center of [visibleRect] by default) at [targetScale]
     * (the current zoom by default). Animates scale and offset in **one** motion
     * via the flight spec resolved from [flightSpec] and the camera. When the
     * camera is instant (e.g. reduced motion) it snaps instead.
     */
    public suspend fun animateTo(
        spaceCenter: Offset,
        targetScale: Float? = null,
        screenAnchor: Offset? = null,
        flightSpec: AnimationSpec<Float>? = null,
    ) {
        // A null targetScale keeps the current zoom; any value is clamped into the zoom range.
        val newScale = (targetScale ?: scale).coerceIn(minScale, maxScale)
        // Chosen so that spaceToScreen(spaceCenter) equals the anchor at the new scale.
        val targetOffset = (screenAnchor ?: visibleCenter()) - spaceCenter * newScale
        framed = null // an explicit flight leaves framed mode
        animateFlight(newScale, targetOffset, flightSpec)
    }

    /** Flies the camera to fit [framingBounds] in the visible area with [paddingPx] of padding. */
    public suspend fun fitToContent(paddingPx: Float = 48f, flightSpec: AnimationSpec<Float>? = null) {
        // Uses the union of content and decorations, so decorations are not cropped while the pan
        // range stays based only on contentBounds.
        animateToRect(framingBounds, paddingPx, flightSpec)
    }

    /**
     * Flies the camera to frame an explicit space [bounds] within the
     * viewport's usable [visibleRect], scaled to fit with [paddingPx] (clamped to
     * the zoom range). A degenerate rect only centers the camera on it; an empty
     * ([Rect.Zero]) rect is a no-op.
     */
    public suspend fun animateToRect(
        bounds: Rect,
        paddingPx: Float = 48f,
        flightSpec: AnimationSpec<Float>? = null,
    ) {
        // Before layout there is no visible rect to fit into, so the call returns without entering
        // framed mode.
        if (viewportSize == IntSize.Zero) return
        // A degenerate (zero-width/height) rect cannot define a valid scale:
        // fly to its center instead, unless it is Rect.Zero (no content at all).
        if (bounds.width <= 0f || bounds.height <= 0f) {
            // animateTo keeps the current zoom and clears framed mode, so a degenerate rect is
            // never recorded for re-framing.
            if (bounds != Rect.Zero) animateTo(bounds.center, flightSpec = flightSpec)
            return
        }
        val visible = visibleRect()
        val availableWidth = visible.width - paddingPx * 2
        val availableHeight = visible.height - paddingPx * 2
        // If the padding uses up the visible rect, nothing moves and framed mode is not entered.
        if (availableWidth <= 0f || availableHeight <= 0f) return
        val newScale = minOf(availableWidth / bounds.width, availableHeight / bounds.height)
            .coerceIn(minScale, maxScale)
        val targetOffset = visible.center - bounds.center * newScale
        // Set before the flight starts, so a resize during the flight re-frames to this rect
        // through onViewportSizeChanged.
        framed = bounds to paddingPx
        animateFlight(newScale, targetOffset, flightSpec)
    }

    /**
     * Smoothly zooms by the multiplicative [factor], keeping [focusScreen] anchored
     * to the same space point. The animated sibling of [zoomBy].
     */
    public suspend fun animateZoomBy(
        factor: Float,
        focusScreen: Offset = visibleCenter(),
        flightSpec: AnimationSpec<Float>? = null,
    ) {
        // The target is computed from the scale at call time, not from the target of a flight that
        // may still be running.
        val newScale = (scale * factor).coerceIn(minScale, maxScale)
        if (newScale == scale) return
        val spacePoint = screenToSpace(focusScreen)
        // Uses the same anchoring rule as zoomBy, but at the target scale, so the flight ends with
        // the focus point fixed.
        val targetOffset = focusScreen - spacePoint * newScale
        framed = null // an explicit imperative move leaves framed mode
        animateFlight(newScale, targetOffset, flightSpec)
    }

    /** Sets scale and offset directly, without the bounds policy; the scale is still clamped to the zoom range. */
    public fun snapTo(newScale: Float, newOffset: Offset) {
        cancelMotion()
        framed = null // an explicit camera write leaves framed mode
        applySnapshot(newScale, newOffset)
    }

    /** Writes the scale (clamped to the zoom range) and the offset in one step. */
    private fun applySnapshot(scale: Float, offset: Offset) {
        // Every camera write goes through here, so even a raw snapTo keeps the scale within
        // minScale..maxScale. The offset is written as given.
        this.scale = scale.coerceIn(minScale, maxScale)
        this.offset = offset
    }

    // --- Motion (coroutine-driven; frame values flow through an Animatable) ---

    /**
     * A gesture ended with [velocity]: coast the pan with a fling when it is
     * fast enough (per the camera's effective fling spec), otherwise settle at once.
     */
    internal suspend fun onGestureEnd(velocity: Offset = Offset.Zero) {
        val flingSpec = camera.effectiveFling
        // getDistance is the speed as a magnitude: a velocity of (300,400) is 500, which is
        // compared against the threshold.
        if (flingSpec is SpatialFlingSpec.Enabled && velocity.getDistance() >= flingSpec.velocityThreshold) {
            coast(velocity, flingSpec)
        } else {
            settleBounds()
        }
    }

    /**
     * Animates the camera to the settle target implied by the current state and
     * [SpatialCameraSpec.boundsPolicy]; a no-op when already there. Setting an
     * animating target cancels any in-flight motion.
     */
    internal suspend fun settleBounds() {
        // The target comes from settleTarget using the current offset, scale, viewport size and
        // contentBounds.
        val target = camera.boundsPolicy.settleTarget(offset, scale, viewportSize, contentBounds)
        if (offset == target) return
        // Waits until the previous motion has fully stopped, so its last frame cannot overwrite
        // this settle.
        motionJob?.cancelAndJoin()
        if (camera.isInstant(null)) {
            applySnapshot(scale, target)
            return
        }
        // coroutineScope makes the caller suspend until the settle finishes or is cancelled, while
        // the launched job gives cancelMotion something to cancel.
        coroutineScope {
            val job = launch { animateOffsetTo(target) }
            motionJob = job
            try {
                job.join()
            } finally {
                // The identity check keeps a newer motion's job from being cleared when this older
                // one finishes.
                if (motionJob === job) motionJob = null
            }
        }
    }

    /** Cancels whatever animated motion is in flight. */
    internal fun cancelMotion() {
        // Cancels without waiting, so gesture handlers that do not suspend can call it; the
        // suspend paths use cancelAndJoin instead.
        motionJob?.cancel()
    }

    /** Animates scale + offset toward the given target. */
    private suspend fun animateFlight(targetScale: Float, targetOffset: Offset, override: AnimationSpec<Float>?) {
        // Joins before reading startScale and startOffset, so the flight starts from where the
        // previous motion actually stopped.
        motionJob?.cancelAndJoin()
        if (camera.isInstant(override)) {
            applySnapshot(targetScale, targetOffset)
            return
        }
        val spec = camera.resolveFlightSpec(override)
        val startScale = scale
        val startOffset = offset
        coroutineScope {
            val job = launch {
                // One progress value drives both scale and offset, so both start and finish
                // together. At progress 0.5 from scale 1 to 3, the scale is 2.
                val progress = Animatable(0f)
                progress.animateTo(1f, spec) {
                    applySnapshot(
                        lerp(startScale, targetScale, value),
                        lerp(startOffset, targetOffset, value),
                    )
                }
            }
            motionJob = job
            try {
                job.join()
            } finally {
                // Cleared only if this flight still owns the slot; a newer motion may have
                // replaced it.
                if (motionJob === job) motionJob = null
            }
        }
    }

    /** Animates the offset toward [target], short-circuiting a no-op or instant (reduced-motion) case. */
    private suspend fun animateOffsetTo(target: Offset, override: AnimationSpec<Float>? = null) {
        // Also checks after a coast has ended, when the camera may already be at the settle
        // target.
        if (offset == target) return
        if (camera.isInstant(override)) {
            applySnapshot(scale, target)
            return
        }
        val spec = camera.resolveFlightSpec(override)
        val start = offset
        val progress = Animatable(0f)
        progress.animateTo(1f, spec) {
            // The scale is read again on every frame and only the offset is interpolated.
            applySnapshot(scale, lerp(start, target, value))
        }
    }

    /**
     * Coasts the offset along an exponential decay, resisted by the bounds
     * policy, then settles back within bounds.
     */
    private suspend fun coast(velocity: Offset, flingSpec: SpatialFlingSpec.Enabled) {
        // Waits for the previous motion to stop before reading the starting offset for the decay.
        motionJob?.cancelAndJoin()
        coroutineScope {
            val job = launch {
                // The friction multiplier from the fling spec sets how quickly the decay slows the
                // velocity.
                val decay = exponentialDecay<Offset>(frictionMultiplier = flingSpec.frictionMultiplier)
                val position = Animatable(offset, Offset.VectorConverter)
                // Each decayed position passes through duringCoast before it is written, so the
                // camera shows the value adjusted by the bounds policy rather than the raw one.
                position.animateDecay(velocity, decay) {
                    applySnapshot(
                        scale,
                        camera.boundsPolicy.duringCoast(value, scale, viewportSize, contentBounds),
                    )
                }
                // Runs in the same job after the decay, so cancelling the coast also cancels its
                // settle.
                animateOffsetTo(camera.boundsPolicy.settleTarget(offset, scale, viewportSize, contentBounds))
            }
            motionJob = job
            try {
                job.join()
            } finally {
                if (motionJob === job) motionJob = null
            }
        }
    }

    // --- Inset-aware frame (plain derived accessors, recomputed at composition) ---

    /**
     * The usable screen rect the camera frames within — the viewport minus
     * [insets], per axis, each axis keeping at least 30 % of the viewport's own
     * extent. [Rect.Zero] before the viewport is laid out.
     */
    public fun visibleRect(): Rect {
        val width = viewportSize.width.toFloat()
        val height = viewportSize.height.toFloat()
        // An unmeasured viewport yields Rect.Zero, which makes the fitting paths return early.
        if (width <= 0f || height <= 0f) return Rect.Zero // pre-layout no-op contract
        val (left, right) = clampInsetPair(insets.left, insets.right, width)
        val (top, bottom) = clampInsetPair(insets.top, insets.bottom, height)
        // The right and bottom insets are taken from the far edges. With width 1000 and insets of
        // 500 and 300, the clamped values give a rect that spans x from 437.5 to 737.5.
        return Rect(left, top, width - right, height - bottom)
    }

    /** The center of [visibleRect]. */
    public fun visibleCenter(): Offset = visibleRect().center

    /**
     * The bounds framed by [fitToContent] and [refitIfPossible]: [contentBounds] and
     * [decorationBounds], unioned; either alone when the other is empty.
     */
    public val framingBounds: Rect
        get() {
            // Reads both rects once, so all three branches work from the same values.
            val content = contentBounds
            val decoration = decorationBounds
            return when {
                // An empty decoration yields the content as it is, which is also empty when
                // neither rect has area.
                decoration.width <= 0f || decoration.height <= 0f -> content
                content.width <= 0f || content.height <= 0f -> decoration
                else -> Rect(
                    minOf(content.left, decoration.left),
                    minOf(content.top, decoration.top),
                    maxOf(content.right, decoration.right),
                    maxOf(content.bottom, decoration.bottom),
                )
            }
        }

    /**
     * Clamps one axis's insets so together they cover at most 70 % of [extent],
     * scaling both down proportionally when they would cover more. Non-finite or
     * non-positive insets count as zero.
     */
    private fun clampInsetPair(start: Float, end: Float, extent: Float): Pair<Float, Float> {
        // NaN, infinite or negative insets count as zero, so they cannot invert or collapse the
        // rect.
        val startInset = start.takeIf { it.isFinite() && it > 0f } ?: 0f
        val endInset = end.takeIf { it.isFinite() && it > 0f } ?: 0f
        val total = startInset + endInset
        val allowed = extent * (1f - MinVisibleFraction)
        // Insets within 70 % of the extent are kept as they are.
        if (total <= allowed) return startInset to endInset
        if (total <= 0f) return 0f to 0f
        // Scales both down by the same factor. With extent 1000, 500 + 300 = 800 is more than the
        // allowed 700, so the factor is 0.875 and the insets become 437.5 and 262.5, leaving 300
        // pixels (30 %).
        val scaleFactor = allowed / total
        return startInset * scaleFactor to endInset * scaleFactor
    }

    /**
     * The saver stores only the camera pose as three floats: scale, then offset x, then offset y.
     * On restore, the caller's zoom range clamps the scale again and the camera spec is supplied
     * fresh.
     */
    public companion object {
        /**
         * Minimum visible fraction of the viewport on each axis under insets:
         * occluder protection never collapses the usable window below 30 % of
         * the viewport's extent.
         */
        internal const val MinVisibleFraction: Float = 0.3f

        /** Saves and restores scale + offset; the zoom range and camera spec are supplied by the caller. */
        public fun saver(
            minScale: Float,
            maxScale: Float,
            camera: SpatialCameraSpec = SpatialCameraSpec(),
        ): Saver<SpatialViewportState, List<Float>> = Saver(
            save = { state -> listOf(state.scale, state.offset.x, state.offset.y) },
            restore = { values ->
                SpatialViewportState(values[0], Offset(values[1], values[2]), minScale, maxScale, camera)
            },
        )
    }
}
