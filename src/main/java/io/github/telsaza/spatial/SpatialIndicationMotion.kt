package io.github.telsaza.spatial

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.snap
import androidx.compose.runtime.compositionLocalOf

/**
 * When `true`, spatial indication snaps to its end state instead of animating.
 */
val LocalSpatialReducedMotion = compositionLocalOf { false }

/** [base] normally, [snap] when [reducedMotion] is set. */
fun spatialIndicationSpec(
    reducedMotion: Boolean,
    base: AnimationSpec<Float>,
): AnimationSpec<Float> = if (reducedMotion) snap() else base
