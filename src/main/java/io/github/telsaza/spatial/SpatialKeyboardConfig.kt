/*
 * Immutable settings for the keyboard shortcuts: per-shortcut toggles, a zoom multiplier, a pan
 * step and fit padding in pixels.
 */
package io.github.telsaza.spatial

import androidx.compose.runtime.Immutable

@Immutable
public data class SpatialKeyboardConfig(
    public val zoomEnabled: Boolean = true,
    public val panEnabled: Boolean = true,
    public val fitEnabled: Boolean = true,
    public val zoomFactor: Float = 1.2f,
    public val panStepPx: Float = 80f,
    public val fitPaddingPx: Float = 48f,
)
