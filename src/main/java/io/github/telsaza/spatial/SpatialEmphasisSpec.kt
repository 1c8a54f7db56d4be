package io.github.telsaza.spatial

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.runtime.Immutable

/**
 * How focus + context renders: a [SpatialEmphasisPolicy] resolves the emphasized
 * subject from the selection, and the dim alphas plus animation shape the look.
 * The default policy is [SpatialEmphasisPolicy.None].
 */
@Immutable
public data class SpatialEmphasisSpec(
    val policy: SpatialEmphasisPolicy = SpatialEmphasisPolicy.None,
    val dimmedItemAlpha: Float = SpatialDefaultDimmedItemAlpha,
    val dimmedEdgeAlpha: Float = 0.06f,
    val labelsFollowEmphasis: Boolean = true,
    val animationSpec: AnimationSpec<Float> = SpatialDefaultEmphasisAnimation,
)
