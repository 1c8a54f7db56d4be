/*
 * Places a floating card showing the dragged item above that item, clear of the finger holding it.
 * spatialDragCalloutClearance turns the touch contact size into a minimum clearance.
 * spatialDragCalloutPlacement works out the card's top-left in screen pixels and clamps it into a
 * rect. The composable overlay measures the card, reads the anchor, scaled item size and clamp
 * rect from the canvas state, and places the card at that result. Nothing is composed until
 * draggingId holds a value, and the measure policy is rebuilt whenever its remember keys change.
 */
package io.github.telsaza.spatial

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * The gap kept between the dragged item's anchor and the callout card, derived from the touch contact patch.
 *
 * Without a usable contact size (non-positive [contactMajorDp]) this is [SpatialDragCalloutSpec.minClearance];
 * otherwise it is half the contact's major axis plus [SpatialDragCalloutSpec.gap], never less than the minimum.
 */
public fun spatialDragCalloutClearance(spec: SpatialDragCalloutSpec, contactMajorDp: Float): Dp {
    // Written as a negated comparison so that zero, negative and NaN contact sizes all fall back
    // to the floor, since any comparison with NaN is false.
    if (!(contactMajorDp > 0f)) return spec.minClearance
    // For example, a 40 dp contact with an 8 dp gap gives 20 + 8 = 28 dp, which is returned only
    // if it exceeds minClearance.
    val measured = (contactMajorDp / 2f).dp + spec.gap
    return if (measured > spec.minClearance) measured else spec.minClearance
}

/**
 * Anchoring math for the floating drag callout. Pure (no Compose) so it is easy to unit test.
 *
 * The user's finger hides everything directly beneath it (fat-finger occlusion). The callout therefore floats
 * the card ABOVE the dragged item, centered on the item's x, and beyond the finger's reach so the holding hand
 * never covers it. When the card would leave the viewport it is clamped back inside it.
 *
 * All coordinates are viewport-local screen pixels, y-down.
 *
 * @param anchor the dragged item's anchor in viewport-local screen px.
 * @param itemSize the dragged item's on-screen footprint (space size × viewport scale).
 * @param calloutSize the measured callout card size in px.
 * @param viewport the viewport-local screen rect the card must stay inside; an empty rect disables clamping.
 * @param gapPx gap between the item's top edge and the card bottom.
 * @param minClearancePx a floor on the anchor-to-card clearance.
 * @return the card's top-left in the same viewport-local screen px frame.
 */
internal fun spatialDragCalloutPlacement(
    anchor: Offset,
    itemSize: Size,
    calloutSize: Size,
    viewport: Rect,
    gapPx: Float,
    minClearancePx: Float,
): Offset {
    // Negative inputs are treated as zero, so neither value can pull the card down toward the
    // anchor.
    val gap = gapPx.coerceAtLeast(0f)
    val minClearance = minClearancePx.coerceAtLeast(0f)
    // Clear the item's top edge by half its height plus the gap, never less than the floor.
    val halfHeight = (itemSize.height / 2f).coerceAtLeast(0f)
    // For example, an item 100 px tall with a 16 px gap and a 48 px floor gives max(66, 48) = 66
    // px between the anchor and the card's bottom edge.
    val upperClear = kotlin.math.max(halfHeight + gap, minClearance)
    val desiredX = anchor.x - calloutSize.width / 2f
    // With y pointing down, subtracting moves upward, so the card's bottom edge lands exactly
    // upperClear above the anchor.
    val desiredY = anchor.y - upperClear - calloutSize.height

    // An empty viewport gives nothing to clamp against; use the unclamped position.
    if (viewport.width <= 0f || viewport.height <= 0f) return Offset(desiredX, desiredY)

    // Keep the card fully inside the viewport. `coerceIn` requires max >= min; a card wider/taller than the
    // viewport pins to the top-left instead.
    val rightMax = viewport.right - calloutSize.width
    val x = when {
        // For example, a viewport from 0 to 300 with a 400 px card gives rightMax = -100, so x is
        // pinned to 0.
        rightMax <= viewport.left -> viewport.left
        else -> desiredX.coerceIn(viewport.left, rightMax)
    }
    val bottomMax = viewport.bottom - calloutSize.height
    val y = when {
        bottomMax <= viewport.top -> viewport.top
        else -> desiredY.coerceIn(viewport.top, bottomMax)
    }
    return Offset(x, y)
}

/**
 * The floating drag callout surface. It watches the shared [draggingId] state and, while an item is grabbed,
 * renders that item via [content] in a full-size overlay, placed above the item by [spatialDragCalloutPlacement].
 *
 * The card is measured, not assumed, so the placement clears the dragged item and stays inside the visible
 * surface. With no item grabbed nothing is composed.
 *
 * @param state the canvas driving the drag (its sizes measure the grabbed item, its viewport maps the anchor).
 * @param draggingId the canvas's in-progress drag state; the callout appears on a non-null value.
 * @param spec the callout's tuning.
 * @param content renders the dragged item inside the floating card, receiving its [SpatialId].
 */
@Composable
public fun SpatialDragCalloutOverlay(
    state: SpatialCanvasState,
    draggingId: State<SpatialId?>,
    spec: SpatialDragCalloutSpec,
    content: @Composable (SpatialId) -> Unit,
) {
    // Reading the state here makes grabbing and releasing recompose the overlay. A null value
    // returns before any layout or content is composed.
    val id = draggingId.value ?: return
    val density = LocalDensity.current
    val viewport = state.viewport
    val gapPx = with(density) { spec.gap.toPx() }
    val modifier = Modifier.fillMaxSize().testTag(SpatialTestTags.dragCallout)
    // The lambda captures viewport, id, density and gapPx, so the policy must be rebuilt when any
    // of them changes, or it would measure against stale values.
    val policy = remember(viewport, state, id, density, spec, gapPx) {
        MeasurePolicy { measurables, constraints ->
            // The card may be as wide as the overlay but wraps its content otherwise.
            val cardConstraints = Constraints(maxWidth = constraints.maxWidth.coerceAtLeast(0))
            // Only the first child is measured and placed. With no child, the overlay still takes
            // the full size but draws nothing.
            val placeable = measurables.firstOrNull()?.measure(cardConstraints)
                ?: return@MeasurePolicy layout(constraints.maxWidth, constraints.maxHeight) {}
            val scale = viewport.scale
            val anchor = viewport.spaceToScreen(state.position(id))
            // Space-space footprint scaled to screen px, so the clearance accounts for a zoomed-in item.
            val sz = state.sizes[id]
            // For example, a 50×30 item at scale 2 becomes 100×60 px. An item with no recorded
            // size counts as zero, so only the gap and the floor set the clearance.
            val itemSize = if (sz == null) Size.Zero else Size(sz.width * scale, sz.height * scale)
            val minClearance = with(density) { spatialDragCalloutClearance(spec, state.touchContact.majorDp).toPx() }
            // Clamp to the visible surface, falling back to the overlay bounds when that rect is empty.
            val visible = viewport.visibleRect()
            // A rect with zero width or height would disable clamping in the placement, so the
            // overlay's own bounds are used instead.
            val clamp = if (visible.width > 0f && visible.height > 0f) visible
                        else Rect(0f, 0f, constraints.maxWidth.toFloat(), constraints.maxHeight.toFloat())
            val tl = spatialDragCalloutPlacement(
                anchor = anchor,
                itemSize = itemSize,
                calloutSize = Size(placeable.width.toFloat(), placeable.height.toFloat()),
                viewport = clamp,
                gapPx = gapPx,
                minClearancePx = minClearance,
            )

            layout(constraints.maxWidth, constraints.maxHeight) {
                // Rounding to whole pixels can move the card by up to half a pixel from the
                // computed position.
                placeable.place(tl.x.roundToInt(), tl.y.roundToInt())
            }
        }
    }
    // content(id) is the single child, which matches the policy measuring only the first
    // measurable.
    Layout(
        content = { content(id) },
        modifier = modifier,
        measurePolicy = policy,
    )
}
