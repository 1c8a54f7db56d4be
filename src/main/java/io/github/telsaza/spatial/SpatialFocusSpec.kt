package io.github.telsaza.spatial

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.runtime.Immutable

/**
 * Focus behavior for [SpatialCanvas].
 *
 * @property policy Selects which item to focus from a `SpatialFocusScope`. Defaults to [SpatialFocusPolicy.NearestToCenter].
 * @property trigger When the focus should be applied on arrival. See `SpatialFocusTrigger`.
 * @property targetScale Scale to animate to. `null` keeps the current scale.
 * @property flightSpec Animation for the focus flight, or `null` for the default.
 */
@Immutable
public data class SpatialFocusSpec(
    val policy: SpatialFocusPolicy = SpatialFocusPolicy.NearestToCenter,
    val trigger: SpatialFocusTrigger = SpatialFocusTrigger.FirstItems,
    val targetScale: Float? = null,
    val flightSpec: AnimationSpec<Float>? = null,
)
