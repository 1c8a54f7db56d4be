/*
 * Captures the appear flag once per id during composition, then consumes it in an effect, so only
 * this first read sees true.
 */
@file:JvmName("SpatialAppearTrackerKt")

package io.github.telsaza.spatial

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember

@Composable
internal fun rememberSpatialItemAppearing(id: SpatialId, tracker: SpatialAppearTracker): Boolean {
    val appearing = remember(id) { tracker.isAppearing(id) }
    LaunchedEffect(id) {
        tracker.consume(id)
    }
    return appearing
}
