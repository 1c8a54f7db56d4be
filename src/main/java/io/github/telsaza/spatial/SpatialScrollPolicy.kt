/*
 * Lists the scroll-input configurations the canvas can be given: zoom only, or one of two
 * pan-and-zoom variants. Each variant carries a per-step pan distance in pixels and a
 * multiplicative zoom factor. The variants are data types, so two policies with equal steps
 * compare equal.
 */
package io.github.telsaza.spatial

import androidx.compose.runtime.Immutable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerKeyboardModifiers
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isShiftPressed

/**
 * Configures how the canvas responds to scroll-wheel / trackpad scroll input.
 */
@Immutable
public sealed interface SpatialScrollPolicy {

    /**
     * Zoom-only on scroll. It is NOT the default.
     */
    public data object Zoom : SpatialScrollPolicy

    /**
     * Pans and zooms on scroll; the current **default** (returned by [SpatialScrollPolicy.default]).
     */
    @Immutable
    public data class PanAndZoom(
        /** Pixels the canvas moves per scroll step. */
        val panStepPx: Float = 60f,
        /** Multiplicative zoom applied per step. */
        val zoomStep: Float = 1.1f,
    ) : SpatialScrollPolicy

    /**
     * Zooms by [zoomStep] and pans by [panStepPx], taking the zoom step first.
     */
    @Immutable
    public data class ZoomYieldingModifier(
        /** Multiplicative zoom applied per step. */
        val zoomStep: Float = 1.1f,
        /** Pixels the canvas moves per scroll step. */
        val panStepPx: Float = 60f,
    ) : SpatialScrollPolicy

    /**
     * default is one shared PanAndZoom instance with a 60-pixel pan step and a 1.1 zoom step.
     */
    public companion object {
        /** The default when no policy is supplied: [PanAndZoom]. */
        public val default: SpatialScrollPolicy = PanAndZoom()
    }
}

/*
 * Turns one wheel or scroll delta, plus the held keyboard modifiers, into a None, Pan or Zoom
 * action, with different key handling for each policy variant. resolve picks the branch, and
 * shiftPan and zoomAction build the actions. The negate helper keeps zero axes as plain 0f so the
 * Offset.Zero checks still match. The plain Zoom variant always uses a fixed 1.1 step.
 */

/**
 * Interprets a raw scroll/wheel delta into a [SpatialScrollAction] for this policy, given the
 * host's current keyboard modifiers.
 */
public fun SpatialScrollPolicy.resolve(
    scrollDelta: Offset,
    modifiers: PointerKeyboardModifiers,
): SpatialScrollAction {
    // A zero delta returns None before any policy runs, so an empty event never becomes an action.
    if (scrollDelta == Offset.Zero) return SpatialScrollAction.None
    return when (this) {
        is SpatialScrollPolicy.Zoom -> zoomAction(scrollDelta.y, 1.1f)

        is SpatialScrollPolicy.ZoomYieldingModifier -> when {
            // Ctrl or Meta is checked before Shift, so Ctrl+Shift also yields None under this
            // policy.
            modifiers.isCtrlPressed || modifiers.isMetaPressed -> SpatialScrollAction.None
            modifiers.isShiftPressed -> shiftPan(scrollDelta, panStepPx)
            else -> zoomAction(scrollDelta.y, zoomStep)
        }

        is SpatialScrollPolicy.PanAndZoom -> when {
            // The key roles are reversed from ZoomYieldingModifier: Ctrl or Meta zooms, Shift pans
            // sideways, and a plain wheel pans on both axes.
            modifiers.isCtrlPressed || modifiers.isMetaPressed -> zoomAction(scrollDelta.y, zoomStep)
            modifiers.isShiftPressed -> shiftPan(scrollDelta, panStepPx)
            else -> {
                // Negate both axes so scrolling moves the content along with the gesture.
                val delta = Offset((scrollDelta.x * panStepPx).negate(), (scrollDelta.y * panStepPx).negate())
                // Example: a delta of (0, 2) with panStepPx 20 gives Pan(0, -40).
                if (delta == Offset.Zero) SpatialScrollAction.None else SpatialScrollAction.Pan(delta)
            }
        }
    }
}

/**
 * `Shift+scroll` pans horizontally. It reads whichever axis actually moved, preferring
 * [Offset.x], and applies the same negated sign convention as the plain pan.
 */
private fun shiftPan(scrollDelta: Offset, panStepPx: Float): SpatialScrollAction {
    // With Shift held, a vertical-only delta of (0, 3) and a step of 10 gives axis 3 and Pan(-30,
    // 0).
    val axis = if (scrollDelta.x != 0f) scrollDelta.x else scrollDelta.y
    if (axis == 0f) return SpatialScrollAction.None
    return SpatialScrollAction.Pan(Offset((axis * panStepPx).negate(), 0f))
}

/**
 * Negation helper that produces a clean `0f` for a zero input instead of `-0f`.
 * Negating `0f` yields `-0f` (IEEE 754), and [Offset] equality compares the packed bits,
 * so a directly-negated zero axis would not compare equal to [Offset.Zero].
 */
private fun Float.negate(): Float = if (this == 0f) 0f else -this

/**
 * Only the sign of deltaY matters, not its size. For example, with zoomStep 1.25, deltaY 1 gives
 * Zoom(0.8) and deltaY -1 gives Zoom(1.25).
 */
private fun zoomAction(deltaY: Float, zoomStep: Float): SpatialScrollAction {
    // A horizontal-only scroll leaves deltaY at 0 and produces no zoom.
    if (deltaY == 0f) return SpatialScrollAction.None
    return SpatialScrollAction.Zoom(if (deltaY > 0f) 1f / zoomStep else zoomStep)
}
