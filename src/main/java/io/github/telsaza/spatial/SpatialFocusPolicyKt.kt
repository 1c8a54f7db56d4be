/*
 * Links a policy to canvas state. focus builds a scope snapshot through focusScope, asks the
 * policy for an id, and animates the viewport to that item's position.
 */
@file:JvmName("SpatialFocusPolicyKt")

package io.github.telsaza.spatial

import androidx.compose.animation.core.AnimationSpec

/**
 * Centers on the item [policy] selects in the current focus scope.
 *
 * [candidates] narrows eligibility to the ids [policy] may select (and defaults to every
 * registered positioned item).
 *
 * A `null` selection, or one naming an item without a registered position, leaves the viewport
 * unchanged.
 */
public suspend fun SpatialCanvasState.focus(
    policy: SpatialFocusPolicy = SpatialCanvasDefaults.focusPolicy(),
    targetScale: Float? = null,
    candidates: List<SpatialId> = positions.keys.toList(),
    flightSpec: AnimationSpec<Float>? = null,
) {
    val target = policy.select(focusScope(candidates)) ?: return
    // This looks up the live positions map rather than the snapshot. A policy that returns an
    // unpositioned id stops here.
    val position = positions[target] ?: return

    // targetScale and flightSpec are passed on unchanged, including null.
    viewport.animateTo(
        spaceCenter = position,
        targetScale = targetScale,
        flightSpec = flightSpec,
    )
}

/**
 * toMap copies the geometry, so later registrations don't alter the snapshot.
 */
public fun SpatialCanvasState.focusScope(candidates: List<SpatialId>): SpatialFocusScope =
    SpatialFocusScope(
        candidates = candidates,
        positions = positions.toMap(),
        sizes = itemSizes.toMap(),
        viewportCenter = viewport.screenToSpace(viewport.visibleCenter()),
        scale = viewport.scale,
    )
