/*
 * Lists the scroll-input configurations the canvas can be given: zoom only, or one of two
 * pan-and-zoom variants. Each variant carries a per-step pan distance in pixels and a
 * multiplicative zoom factor. The variants are data types, so two policies with equal steps
 * compare equal.
 */
package io.github.telsaza.spatial

import androidx.compose.runtime.Immutable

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
