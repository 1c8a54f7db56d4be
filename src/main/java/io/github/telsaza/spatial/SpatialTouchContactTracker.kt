/*
 * Keeps the largest trusted contact size as observable Compose state, so readers recompose when it
 * grows. Without a reset, one gesture's maximum carries into the next.
 */
package io.github.telsaza.spatial

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue

/**
 * Carries a contact read across drag frames as a watermark: the largest trusted contact since
 * the last [reset].
 *
 * [accumulate] takes the raw value rather than an event, so every platform routes into the one
 * tracker.
 */
@Stable
public class SpatialTouchContactTracker {
    /**
     * Zero means no trusted read since the last reset. Otherwise the value lies between 32 and 192
     * dp in 8 dp steps.
     */
    public var majorDp: Float by mutableFloatStateOf(NoContact)
        private set

    /** Clears the watermark. */
    public fun reset() {
        if (majorDp != NoContact) majorDp = NoContact
    }

    /**
     * Folds one frame's reading in — by the MAXIMUM, never by replacement.
     *
     * [rawMajorDp] is the same untrusted number [spatialTouchContactTrust] expects; a frame the
     * band rejects leaves the watermark where it stood, and a `null` read folds away rather than
     * clearing.
     */
    public fun accumulate(rawMajorDp: Float?) {
        val trusted = spatialTouchContactTrust(rawMajorDp) ?: return
        // Reads of 40, 30 and 60 dp leave 40, 40, then 64.
        if (trusted > majorDp) majorDp = trusted
    }
}
