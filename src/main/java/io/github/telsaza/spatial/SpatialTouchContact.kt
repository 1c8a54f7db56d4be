/*
 * Turns a raw finger contact-size report in dp into a usable value or null. Reads that are not
 * finite, below 4 mm or above 30 mm are refused. The rest are rounded up to the next 8 dp step.
 * The tracker passes each frame's raw read through this function.
 */
package io.github.telsaza.spatial

import kotlin.math.ceil

// --- Contact-area proxy (touch) ---------------------------------------------
//
// This is NOT force. It is an estimate of how much surface the finger reports, in dp.
//
// The value is discarded unless its magnitude is plausible.
private const val DpPerMm: Float = 160f / 25.4f

// Smallest contact read as a touch: 4 mm.
private const val MinPlausibleContactDp: Float = 4f * DpPerMm

// Above 30 mm it is not a touch.
private const val MaxPlausibleContactDp: Float = 30f * DpPerMm

// Trusted reads are rounded up to multiples of this bucket.
private const val ContactBucketDp: Float = 8f

/** The watermark value when no contact has been read. */
internal const val NoContact: Float = 0f

/**
 * Bounds one contact-area read, and buckets what survives.
 *
 * [rawMajorDp] is the raw report in dp, or `null` where a stack carries nothing.
 */
internal fun spatialTouchContactTrust(rawMajorDp: Float?): Float? =
    when (val raw = rawMajorDp) {
        // A null report means the platform supplies no contact area, as desktop pointers always
        // do.
        null -> null
        else ->
            when {
                // NaN or infinite reads are refused.
                !raw.isFinite() -> null
                // Too small to be a fingertip.
                raw <
                    MinPlausibleContactDp -> null
                // A palm, or an unvalidated estimate that spoke in the wrong units. Refused, not
                // clamped.
                raw >
                    // At 160 dp per inch, 4 mm is about 25.2 dp and 30 mm about 189 dp. A raw 30
                    // dp becomes ceil(3.75) * 8 = 32 dp.
                    MaxPlausibleContactDp -> null
                // A bucket's CEILING, not its floor.
                else -> ceil(raw / ContactBucketDp) * ContactBucketDp
            }
    }
