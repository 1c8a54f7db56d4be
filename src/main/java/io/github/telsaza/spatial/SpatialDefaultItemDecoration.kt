/*
 * Draws the default per-item indication around arbitrary content: a selection ring, a hover glow,
 * a drag shrink, dimming and a fade-and-scale entrance. Flags on the item state set target values
 * for several independently animated floats. Each float's spec goes through spatialIndicationSpec
 * together with the reduced-motion flag. The entrance instead uses Animatables keyed on the
 * appearing flag. Scale and alpha are combined in one graphicsLayer, the glow is painted behind
 * the content, and the ring is stroked on a Canvas over it.
 */
package io.github.telsaza.spatial

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlin.math.min

internal val SpatialDefaultRingWidth: Dp = 2.5.dp

internal val SpatialDefaultRingOutset: Dp = 3.dp

/**
 * Fraction of the item's shorter side used as the corner radius; a 100 by 60 px item gets 60 *
 * 0.22 = 13.2 px corners.
 */
internal const val SpatialDefaultCornerRadiusFraction: Float = 0.22f

/**
 * The default item indication: selection ring, hover glow, drag scale, appear animation, emphasis.
 * Scale, alpha and the hover glow are applied via graphicsLayer/drawBehind. Everything is tunable
 * through the parameters.
 */
@Composable
internal fun SpatialDefaultItemDecoration(
    state: SpatialItemState,
    colors: SpatialIndicationColors,
    ringWidth: Dp,
    outset: Dp,
    cornerRadiusFraction: Float,
    dimmedAlpha: Float,
    emphasisSpec: AnimationSpec<Float>,
    content: @Composable () -> Unit,
) {
    val reducedMotion = LocalSpatialReducedMotion.current
    val density = LocalDensity.current

    // A selected item that is not primary gets a weaker ring: 0.65 scales both its alpha and its
    // grow factor, 0.9 + 0.1 * 0.65 = 0.965.
    val ringTarget = when {
        !state.selected -> 0f
        state.primary -> 1f
        else -> 0.65f
    }
    val ringProgress by animateFloatAsState(
        targetValue = ringTarget,
        animationSpec = spatialIndicationSpec(reducedMotion, tween(durationMillis = 220)),
        label = "spatialSelectionRing",
    )
    // The glow fades out while dragging, even if the pointer still hovers.
    val hoverProgress by animateFloatAsState(
        targetValue = if (state.hovered && !state.dragging) 1f else 0f,
        animationSpec = spatialIndicationSpec(reducedMotion, tween(durationMillis = 150)),
        label = "spatialHoverGlow",
    )
    val dragScale by animateFloatAsState(
        targetValue = if (state.dragging) 0.96f else 1f,
        animationSpec = spatialIndicationSpec(
            reducedMotion,
            spring(dampingRatio = 0.65f, stiffness = 420f),
        ),
        label = "spatialDragScale",
    )
    // Only Dimmed items drop to dimmedAlpha, and they return to full opacity while hovered or
    // dragged.
    val emphasisAlpha by animateFloatAsState(
        targetValue = when {
            state.emphasis != SpatialItemEmphasis.Dimmed -> 1f
            state.hovered || state.dragging -> 1f
            else -> dimmedAlpha
        },
        animationSpec = spatialIndicationSpec(reducedMotion, emphasisSpec),
        label = "spatialEmphasis",
    )

    // Keyed on appearing, so a fresh Animatable is created at the start value whenever the flag
    // changes; when not appearing it starts at rest at 1.
    val appearScale = remember(state.appearing) {
        Animatable(if (state.appearing) 0.85f else 1f)
    }
    val appearAlpha = remember(state.appearing) {
        Animatable(if (state.appearing) 0f else 1f)
    }
    // Under reduced motion both values jump to their end state; otherwise two child coroutines run
    // in parallel, and alpha finishes at 200 ms, before scale at 260 ms.
    LaunchedEffect(state.appearing, reducedMotion) {
        if (!state.appearing) return@LaunchedEffect
        if (reducedMotion) {
            appearScale.snapTo(1f)
            appearAlpha.snapTo(1f)
        } else {
            launch { appearScale.animateTo(1f, tween(durationMillis = 260)) }
            launch { appearAlpha.animateTo(1f, tween(durationMillis = 200)) }
        }
    }

    val ringWidthPx = with(density) { ringWidth.toPx() }
    val outsetPx = with(density) { outset.toPx() }
    // The glow reaches 1.8 times the ring outset, so a 3 dp outset gives a 5.4 dp glow margin.
    val glowOutsetPx = outsetPx * 1.8f

    Box(
        Modifier
            .graphicsLayer {
                // The two scales multiply, so an item dragged while still appearing starts at 0.96
                // * 0.85 ≈ 0.816.
                val scale = dragScale * appearScale.value
                scaleX = scale
                scaleY = scale
                alpha = appearAlpha.value * emphasisAlpha
            }
            .drawBehind {
                if (hoverProgress <= 0f) return@drawBehind
                // The corner grows by the glow outset so the glow's curve follows the item's
                // rounded shape.
                val corner = min(size.width, size.height) * cornerRadiusFraction + glowOutsetPx
                drawRoundRect(
                    color = colors.hoverGlow.copy(alpha = colors.hoverGlow.alpha * 0.3f * hoverProgress),
                    topLeft = Offset(-glowOutsetPx, -glowOutsetPx),
                    size = Size(size.width + glowOutsetPx * 2f, size.height + glowOutsetPx * 2f),
                    cornerRadius = CornerRadius(corner, corner),
                )
            },
    ) {
        content()
        // The Canvas is only composed while some ring is visible.
        if (ringProgress > 0f) {
            Canvas(Modifier.matchParentSize()) {
                // Grow in slightly from the item so the ring "settles" rather than pops.
                val grow = 0.9f + 0.1f * ringProgress
                val w = size.width * grow
                val h = size.height * grow
                // Centres the shrunken rectangle, then pushes it out by the outset on each side;
                // for width 100 and progress 0.5, grow is 0.95, w is 95 and left is 2.5 -
                // outsetPx.
                val left = (size.width - w) / 2f - outsetPx
                val top = (size.height - h) / 2f - outsetPx
                val corner = min(size.width, size.height) * cornerRadiusFraction
                drawRoundRect(
                    color = colors.ring.copy(alpha = colors.ring.alpha * ringProgress),
                    topLeft = Offset(left, top),
                    size = Size(w + outsetPx * 2f, h + outsetPx * 2f),
                    cornerRadius = CornerRadius(corner, corner),
                    style = Stroke(width = ringWidthPx),
                )
            }
        }
    }
}
