@file:JvmName("SpatialCameraSpecKt")

package io.github.telsaza.spatial

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.SnapSpec

/**
 * Whether a one-shot camera motion should land instantly. A `null`
 * [spec] means "the configured flight", which reduced motion replaces
 * with an instant jump. A *typed* [spec] is always honoured as the
 * caller's explicit choice.
 */
internal fun SpatialCameraSpec.isInstant(spec: AnimationSpec<Float>?): Boolean =
    spec is SnapSpec ||
        (spec == null && reducedMotion)

/**
 * Resolves a camera-motion `spec` argument: an explicit argument wins,
 * otherwise the declarative default's [SpatialCameraSpec.flightSpec].
 */
internal fun SpatialCameraSpec.resolveFlightSpec(
    spec: AnimationSpec<Float>?,
): AnimationSpec<Float> = spec ?: flightSpec
