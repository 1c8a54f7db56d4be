/*
 * Saves and restores the viewport camera. snapshot records scale, offset, whether the camera was
 * framed and, only when the viewport has a positive size, the content-space point under the
 * visible center. restoreAtCurrentSize prefers a refit, then that center, so content stays
 * centered after a resize; restore uses the raw offset or animates to the equivalent content
 * point. changes turns snapshots into a flow, dropping equal ones by data-class equality.
 */
package io.github.telsaza.spatial

import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged

/** Captures the runtime camera in both screen space and stable content-space coordinates. */
public fun SpatialViewportState.snapshot(): SpatialCameraSnapshot =
    SpatialCameraSnapshot(
        scale = scale,
        offset = offset,
        center = viewportSize.takeIf { it.width > 0 && it.height > 0 }?.let { screenToSpace(visibleCenter()) },
        framed = isFramed,
    )

/**
 * Restores a previous camera for the viewport's current size. A framed camera is refitted when
 * possible; otherwise the saved content center is placed at the visible center, or the saved
 * offset is used when no center was captured.
 */
public fun SpatialViewportState.restoreAtCurrentSize(snapshot: SpatialCameraSnapshot) {
    // refitIfPossible runs only for framed snapshots; if it returns false, the center or offset
    // path below is used instead.
    val restoredAsFramed = snapshot.framed &&
        refitIfPossible()
    if (!restoredAsFramed) {
        val center = snapshot.center
        if (center != null) {
            // The offset uses the scale coerced to [minScale, maxScale], placing the saved center
            // on the visible center, e.g. center (100, 50), scale 2, visible center (200, 150)
            // gives offset (0, 50).
            snapTo(
                newScale = snapshot.scale,
                newOffset = visibleCenter() - center * snapshot.scale.coerceIn(minScale, maxScale),
            )
        } else {
            snapTo(newScale = snapshot.scale, newOffset = snapshot.offset)
        }
    }
}

/** Returns true when the current camera can show part of the measured content. */
public fun SpatialViewportState.showsAnyContent(): Boolean =
    framingBoundsVisible()

/**
 * Restores the saved camera. When animating, moves to the content point the saved camera showed
 * at the viewport center, at the saved zoom.
 */
public suspend fun SpatialViewportState.restore(
    snapshot: SpatialCameraSnapshot,
    animate: Boolean = false,
) {
    if (!animate) {
        snapTo(snapshot.scale, snapshot.offset)
        return
    }
    // The anchor is the middle of viewportSize.
    val anchor = Offset(viewportSize.width / 2f, viewportSize.height / 2f)
    // Inverts screen = content * scale + offset, e.g. anchor (200, 100), offset (50, 0), scale 2
    // gives (75, 50); a zero scale would divide by zero, so the anchor is used.
    val targetContentCenter = if (snapshot.scale != 0f) {
        (anchor - snapshot.offset) / snapshot.scale
    } else {
        anchor
    }
    animateTo(targetContentCenter, snapshot.scale, screenAnchor = anchor)
}

/** Emits a new camera snapshot whenever the camera changes. */
public fun SpatialViewportState.changes(): Flow<SpatialCameraSnapshot> =
    snapshotFlow { snapshot() }.distinctUntilChanged()
