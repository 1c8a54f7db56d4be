@file:JvmName("SpatialEmphasisKt")

package io.github.telsaza.spatial

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.tween

/** Default animation for emphasis alpha changes. */
public val SpatialDefaultEmphasisAnimation: AnimationSpec<Float> = tween(durationMillis = 220)

/** Default alpha of dimmed items. */
public const val SpatialDefaultDimmedItemAlpha: Float = 0.14f
