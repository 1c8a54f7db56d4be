package io.github.telsaza.spatial

import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Tunes how edge labels render and place themselves.
 *
 * **Visibility is level-of-detail driven.** Every size threshold is measured against
 * [referenceSize] and against the viewport's perceived size, never against a raw scale
 * number, so the same `hiddenBelowSize` cuts off at the same *rendered* size whether the
 * renderer is a phone canvas or a desktop one.
 *
 * @param referenceSize The reference size the other size thresholds are measured against.
 * @param fadeBelowSize Perceived size below which an edge label dims. Sits under
 * [referenceSize] and above [hiddenBelowSize].
 * @param hiddenBelowSize Perceived size at or below which an edge label is dropped
 * entirely.
 * @param margin Margin kept around an edge label.
 * @param minWidth Minimum width of an edge label.
 * @param perpendicularOffset Offset of a label moved off its edge perpendicularly.
 * @param fanSpacing Spacing between fanned sibling labels.
 * @param collisionPadding Padding added around a label when checking for collisions.
 * @param budget How many edge labels may be shown.
 * @param priority Ranks edges when labels compete for space.
 * @param rotateWithEdge Whether an edge label rotates to follow its edge. When `false`
 * it stays upright.
 * @param fadeBelowScale **Deprecated.** Raw viewport scale means a different rendered size
 * on a phone than on a desktop. Prefer [fadeBelowSize].
 * Non-null still wins, so an existing caller's board is unchanged.
 * @param hiddenBelowScale **Deprecated.** Same trap as [fadeBelowScale]; prefer
 * [hiddenBelowSize]. Non-null still wins.
 */
@Immutable
data class SpatialEdgeLabelStyle(
    val referenceSize: Dp = 24.dp,
    val fadeBelowSize: Dp = 10.dp,
    val hiddenBelowSize: Dp = 4.dp,
    val margin: Dp = 12.dp,
    val minWidth: Dp = 40.dp,
    val perpendicularOffset: Dp = 10.dp,
    val fanSpacing: Dp = 14.dp,
    val collisionPadding: Dp = 4.dp,
    val budget: SpatialLabelBudget = SpatialLabelBudget.Unlimited,
    val priority: (SpatialEdge) -> Float = SpatialLabelPriorityUniform,
    val rotateWithEdge: Boolean = true,
    @Deprecated(
        "Raw viewport scale is the level-of-detail trap SpatialViewportState.perceivedSize exists to avoid: the same threshold means a different rendered size on a phone than on a desktop. Use fadeBelowSize, measured against referenceSize, instead. Setting this still works and still wins, so an existing caller's board is unchanged.",
        ReplaceWith("fadeBelowSize")
    )
    val fadeBelowScale: Float? = null,
    @Deprecated(
        "Raw viewport scale is the level-of-detail trap SpatialViewportState.perceivedSize exists to avoid. Use hiddenBelowSize, measured against referenceSize, instead. Setting this still works and still wins, so an existing caller's board is unchanged.",
        ReplaceWith("hiddenBelowSize")
    )
    val hiddenBelowScale: Float? = null,
)
