/*
 * Turns the current zoom scale into an edge-label fade weight and a hit-test flag. The alpha
 * function compares either the raw scale with the legacy thresholds or the perceived label size
 * with the size thresholds, then hands one value and two thresholds to fadeRamp. Hit-testing only
 * checks that weight above zero, so labels stop taking hits exactly when fully faded.
 */
@file:JvmName("SpatialCanvasStyleKt")

package io.github.telsaza.spatial

import kotlin.ranges.coerceIn

// Scale-space defaults for a legacy SpatialEdgeLabelStyle threshold left unset while the other
// legacy threshold is set.
private const val LEGACY_FADE_BELOW_SCALE = 0.5f

private const val LEGACY_HIDDEN_BELOW_SCALE = 0.28f

/**
 * Label fade weight for the current zoom as a 0..1 factor: full at and above the fade
 * threshold, zero at and below the hidden threshold, a linear ramp in between. The perceived
 * label size ([SpatialEdgeLabelStyle.referenceSize] times [scale]) is compared against the size
 * thresholds, unless a legacy scale threshold is set, in which case [scale] itself is compared.
 */
public fun spatialEdgeLabelFadeAlpha(
    scale: Float,
    style: SpatialEdgeLabelStyle,
): Float {
    val legacyFade = style.fadeBelowScale
    val legacyHidden = style.hiddenBelowScale
    // Setting either legacy threshold switches to scale comparison, and the unset one falls back
    // to its constant: only hiddenBelowScale = 0.2 gives full at 0.5, gone at 0.2.
    if (legacyFade != null || legacyHidden != null) {
        return fadeRamp(
            value = scale,
            fullAt = legacyFade ?: LEGACY_FADE_BELOW_SCALE,
            goneAt = legacyHidden ?: LEGACY_HIDDEN_BELOW_SCALE,
        )
    }
    // Dp times scale stays Dp, and its raw value is compared, so a 12dp reference at scale 0.5 is
    // ramped as 6.
    val perceivedSize = style.referenceSize * scale

    // Perceived on-screen label size against the size thresholds.
    return fadeRamp(perceivedSize.value, style.fadeBelowSize.value, style.hiddenBelowSize.value)
}

/**
 * Between the thresholds the ramp is linear: value 0.39 with fullAt 0.5 and goneAt 0.28 gives 0.11
 * / 0.22 = 0.5.
 */
private fun fadeRamp(
    value: Float,
    fullAt: Float,
    goneAt: Float,
): Float =
    when {
        // Checked first, so with equal thresholds a value equal to both yields 1, not 0.
        value >= fullAt -> {
            1f
        }

        value <= goneAt -> {
            0f
        }

        // Defensive: a misconfigured style (fullAt <= goneAt) must not divide by zero.
        fullAt <= goneAt -> {
            1f
        }

        else -> {
            ((value - goneAt) / (fullAt - goneAt)).coerceIn(0f, 1f)
        }
    }

/**
 * Whether an edge label is hit-testable at [scale]: true while its fade alpha
 * ([spatialEdgeLabelFadeAlpha]) is above zero.
 */
public fun spatialEdgeLabelHitTestable(
    scale: Float,
    style: SpatialEdgeLabelStyle,
): Boolean = spatialEdgeLabelFadeAlpha(scale, style) > 0f
