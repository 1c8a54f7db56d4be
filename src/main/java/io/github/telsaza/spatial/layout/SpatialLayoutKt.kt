/*
 * Adds a coroutine wrapper for running any layout in the background, plus a string hash that
 * yields a repeatable fraction.
 */
@file:JvmName("SpatialLayoutKt")

package io.github.telsaza.spatial.layout

import androidx.compose.ui.geometry.Offset
import io.github.telsaza.spatial.SpatialId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Computes a layout off the main thread, on [Dispatchers.Default].
 */
suspend fun SpatialLayout.compute(
    nodes: List<LayoutNode>,
    edges: List<LayoutEdge>,
    seedPositions: Map<SpatialId, Offset> = emptyMap(),
): Map<SpatialId, Offset> = withContext(Dispatchers.Default) {
    // The layout runs on Dispatchers.Default.
    layout(nodes, edges, seedPositions)
}

/** Deterministic pseudo-random in 0..1 from a string, stable across runs and platforms. */
fun hashUnit(value: String, salt: Int = 0): Float {
    var h = salt * 31 + 7
    // Integer overflow wraps silently, so long strings still give a well-defined h.
    value.forEach { h = h * 31 + it.code }
    // Clearing the sign bit keeps the remainder within 0 to 99999, so the result lies in [0,
    // 0.99999]. For example, "a" with salt 0 gives 7*31+97 = 314, which becomes 0.00314.
    return ((h and 0x7fffffff) % 100_000) / 100_000f
}
