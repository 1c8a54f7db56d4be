/*
 * A short example program: one window with a spatial canvas of six items laid out as a tree,
 * edges with labels, tap-to-select, a dotted grid, keyboard navigation and a minimap.
 */
package io.github.telsaza.spatial.example

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import io.github.telsaza.spatial.SpatialCanvas
import io.github.telsaza.spatial.SpatialCanvasDefaults
import io.github.telsaza.spatial.SpatialEdge
import io.github.telsaza.spatial.SpatialEdgeLabelChip
import io.github.telsaza.spatial.SpatialEdgeShape
import io.github.telsaza.spatial.SpatialGrid
import io.github.telsaza.spatial.SpatialId
import io.github.telsaza.spatial.SpatialMinimap
import io.github.telsaza.spatial.layout.LayoutEdge
import io.github.telsaza.spatial.layout.LayoutNode
import io.github.telsaza.spatial.layout.TreeLayout
import io.github.telsaza.spatial.rememberSpatialCanvasInteractions
import io.github.telsaza.spatial.rememberSpatialCanvasState
import io.github.telsaza.spatial.spatialKeyboardNavigation
import kotlinx.coroutines.launch

private val names = listOf("root", "left", "right", "leaf 1", "leaf 2", "leaf 3")

private val edges = listOf(
    SpatialEdge(SpatialId("e1"), SpatialId("root"), SpatialId("left"), arrowToTarget = true),
    SpatialEdge(SpatialId("e2"), SpatialId("root"), SpatialId("right"), shape = SpatialEdgeShape.Straight),
    SpatialEdge(SpatialId("e3"), SpatialId("left"), SpatialId("leaf 1"), shape = SpatialEdgeShape.Orthogonal),
    SpatialEdge(SpatialId("e4"), SpatialId("left"), SpatialId("leaf 2"), shape = SpatialEdgeShape.Orthogonal),
    SpatialEdge(SpatialId("e5"), SpatialId("right"), SpatialId("leaf 3"), shape = SpatialEdgeShape.Straight),
)

fun main() = application {
    Window(
        onCloseRequest = ::exitApplication,
        title = "Spatial canvas example",
        state = rememberWindowState(width = 1000.dp, height = 720.dp),
    ) {
        val state = rememberSpatialCanvasState()
        // Keyed on the state, so this runs once for each state instance. It lays out the six names
        // as a tree, stores the positions, waits, and then frames everything.
        LaunchedEffect(state) {
            // The 100 by 48 layout size matches the size of each item Box below. If one changes,
            // change the other, or the tree spacing will not fit the drawn items.
            val nodes = names.map { LayoutNode(SpatialId(it), Size(100f, 48f)) }
            // The layout only receives the from and to ids. Edge ids, shapes and arrows have no
            // effect on placement.
            val links = edges.map { LayoutEdge(it.from, it.to) }
            state.setPositions(TreeLayout().layout(nodes, links))
            // Once the items are measured, frame them all.
            withFrameNanos { }
            withFrameNanos { }
            // This runs only after the two frame waits, inside the same coroutine, so it follows
            // setPositions.
            state.viewport.fitToContent()
        }
        // onJumpTo is a plain callback. This scope lets it start the suspending viewport
        // animation.
        val scope = rememberCoroutineScope()
        // A tap on an item selects that item's id. A tap on empty canvas clears the selection.
        val interactions = rememberSpatialCanvasInteractions(state) {
            onItemTap { id -> state.selection.select(id) }
            onCanvasTap { state.selection.clear() }
        }
        val focus = FocusRequester()
        // Focus is requested once at start, so keyboard navigation works without a first click.
        LaunchedEffect(Unit) { focus.requestFocus() }
        Box(Modifier.fillMaxSize()) {
            // focusRequester comes before focusable in the chain, so the start-up focus request
            // lands on this canvas. spatialKeyboardNavigation then drives the viewport from key
            // events. Each edge label is a chip showing the edge's id text.
            SpatialCanvas(
                state = state,
                edges = edges,
                modifier = Modifier
                    .fillMaxSize()
                    .focusRequester(focus)
                    .spatialKeyboardNavigation(state.viewport)
                    .focusable(),
                style = SpatialCanvasDefaults.style(background = Color.White, grid = SpatialGrid()),
                interactions = interactions,
                edgeLabel = { SpatialEdgeLabelChip(edge.id.value, this) },
            ) {
                // There is one item per name, keyed by the same SpatialId that the layout and the
                // edges use. A name missing here would leave that node and its edges with nothing
                // to draw.
                names.forEach { name ->
                    item(SpatialId(name)) {
                        Box(
                            Modifier
                                .size(100.dp, 48.dp)
                                .background(Color(0xFFE3F2FD), RoundedCornerShape(8.dp))
                                .border(1.dp, Color(0xFF1565C0), RoundedCornerShape(8.dp)),
                            contentAlignment = Alignment.Center,
                        ) { BasicText(name) }
                    }
                }
            }
            // The minimap is declared after the canvas in the Box, so it is drawn over the
            // canvas's top-right corner. A jump animates the viewport to the chosen point.
            SpatialMinimap(
                state,
                Modifier.align(Alignment.TopEnd).padding(12.dp).size(160.dp, 120.dp),
                onJumpTo = { point -> scope.launch { state.viewport.animateTo(point) } },
            )
        }
    }
}
