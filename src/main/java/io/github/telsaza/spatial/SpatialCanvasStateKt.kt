/*
 * Composable factories that keep selection and canvas state across recompositions; the canvas
 * state is rebuilt whenever its viewport or selection instance changes.
 */
package io.github.telsaza.spatial

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
public fun rememberSpatialSelectionState(): SpatialSelectionState = remember { SpatialSelectionState() }

@Composable
public fun rememberSpatialCanvasState(
    viewport: SpatialViewportState = rememberSpatialViewportState(),
    selection: SpatialSelectionState = rememberSpatialSelectionState(),
): SpatialCanvasState = remember(viewport, selection) { SpatialCanvasState(viewport, selection) }
