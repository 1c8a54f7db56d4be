/*
 * Draws fixed boards with SpatialCanvas and checks the rendered pixels and semantics: edges,
 * arrowheads, dashes, selection highlight and dimming, edge labels and their culling, overlays,
 * camera focus, grid, underlay, item decoration, appear animation and descriptions. Board shows a
 * 400 px square canvas at density 1, places items before the first frame and hands its state out
 * through onState; a test can swap the whole canvas call for its own. Pixel checks read the canvas
 * node's own capture, so coordinates start at the canvas's top-left corner. Where an exact point
 * matters, the test recomputes the geometry with the same layout functions and style values the
 * canvas uses.
 */
package io.github.telsaza.spatial

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PixelMap
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertContentDescriptionEquals
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import io.github.telsaza.spatial.geometry.SpatialGeometry
import kotlin.math.roundToInt
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Canvas drawing: edges, labels, overlays, focus, grid, decoration and semantics. */
@OptIn(ExperimentalTestApi::class)
class CanvasDrawingTest {
    /**
     * Item ids shared by every test; a test gives each a position through Board's map.
     */
    private val a = SpatialId("a")
    private val b = SpatialId("b")
    private val c = SpatialId("c")
    private val d = SpatialId("d")
    /**
     * At density 1 this 4 dp stroke is 4 px wide, so a red pixel found on the path shows the edge
     * body is there.
     */
    private val red = SpatialStroke(width = 4.dp, color = Color.Red)

    /** A 400×400 px canvas (density 1) on white, items placed at [at] before the first frame. */
    @Composable
    private fun Board(
        at: Map<SpatialId, Offset>,
        edges: List<SpatialEdge> = emptyList(),
        style: SpatialCanvasStyle = SpatialCanvasStyle(background = Color.White),
        onState: (SpatialCanvasState) -> Unit = {},
        canvas: @Composable (SpatialCanvasState, Modifier, SpatialItemsScope.() -> Unit) -> Unit =
            { state, modifier, items -> SpatialCanvas(state, edges, modifier, style, items = items) },
        item: @Composable (SpatialId) -> Unit = { Box(Modifier.size(40.dp)) },
    ) {
        // Density 1 makes a dp equal to a px, so the 400.dp canvas is 400 px and the space offsets
        // in `at` are also screen pixels until the camera moves.
        CompositionLocalProvider(LocalDensity provides Density(1f)) {
            val state = rememberSpatialCanvasState()
            // remember runs this only on the first composition, so items are placed before the
            // first frame and recompositions do not reset positions a test has changed.
            remember { at.forEach { (id, p) -> state.setPosition(id, p) } }
            // Called on each composition; tests keep the result in a lateinit var to drive
            // selection, viewport and geometry helpers.
            onState(state)
            // The outer two-argument call registers the item with the scope; the inner
            // one-argument call is Board's item parameter, which supplies the content (by default
            // a 40 px box with no background).
            canvas(state, Modifier.size(400.dp)) { at.keys.forEach { id -> item(id) { item(id) } } }
        }
    }

    /**
     * Captures only the canvas node, so pixel indices are canvas-local and do not include anything
     * outside it.
     */
    private fun ComposeUiTest.pixels(): PixelMap =
        onNodeWithTag(SpatialTestTags.canvas).captureToImage().toPixelMap()

    /**
     * Rounds to the nearest pixel; for example (99.6, 120.4) reads pixel (100, 120).
     */
    private fun PixelMap.at(p: Offset): Color = this[p.x.roundToInt(), p.y.roundToInt()]

    /**
     * Loose thresholds so that antialiased pixels and partly transparent strokes still count as
     * red or white.
     */
    private fun Color.isRed() = red > 0.8f && green < 0.3f && blue < 0.3f
    private fun Color.isWhite() = red > 0.92f && green > 0.92f && blue > 0.92f

    /**
     * Counts every node whose test tag carries the edge-label prefix; a node without a tag gives
     * null and is not counted.
     */
    private fun ComposeUiTest.labelCount(): Int =
        onAllNodes(
            SemanticsMatcher("edge label") {
                it.config.getOrElseNullable(SemanticsProperties.TestTag) { null }?.startsWith("spatial:edgeLabel:") == true
            },
        ).fetchSemanticsNodes().size

    @Test
    fun edgesAreDrawnBetweenItemBoundariesInEveryShape() = runComposeUiTest {
        val at = mapOf(a to Offset(100f, 120f), b to Offset(300f, 280f))
        // Held in state so that one composition redraws with each shape in turn instead of
        // composing a new canvas per shape.
        var shape by mutableStateOf(SpatialEdgeShape.Straight)
        lateinit var state: SpatialCanvasState
        val style = SpatialCanvasStyle(background = Color.White)
        setContent {
            Board(at, listOf(SpatialEdge(SpatialId("e"), a, b, shape, red)), style, onState = { state = it })
        }
        // The loop covers every SpatialEdgeShape entry, so a newly added shape is tested here as
        // well.
        for (next in SpatialEdgeShape.entries) {
            shape = next
            // The shape change must be recomposed and drawn before the geometry is recomputed and
            // the pixels are captured.
            waitForIdle()
            // Rebuilds the same edge the canvas draws and routes it with the same style values
            // (port separation, routing, bulges, fan indices), so the midpoint checked below lies
            // on the drawn path.
            val edges = listOf(SpatialEdge(SpatialId("e"), a, b, next, red))
            val ports = edgePorts(edges, state, style.portMinSeparation)
            val plan = spatialRoutingPlan(
                edges, state, ports, style.edgeRouting, style.curveBulge, style.curveBaseBulge, fanIndices(edges),
            )
            val g = edgeGeometry(
                edges[0], state, style.curveBulge, 0, ports, style.curveBaseBulge, style.edgeRouting, plan,
            )!!
            val px = pixels()
            // The path leaves from item a's outline, not from its centre.
            assertTrue(px.at(at.getValue(a)).isWhite(), "$next drawn inside item a")
            assertTrue(px.at(Offset(390f, 10f)).isWhite(), "$next drawn far from its path")
            if (next == SpatialEdgeShape.LabelAsEdge) continue // no body: its label is the edge
            // Segments geometry can hold several runs; only the first is sampled, while other
            // geometries are sampled through all their points.
            val run = if (g is EdgeGeometry.Segments) g.runs.first() else g.points()
            val mid = SpatialGeometry.pathMidpoint(run).center
            assertTrue(px.at(mid).isRed(), "$next not drawn at $mid: ${px.at(mid)}")
        }
    }

    @Test
    fun arrowsDashesHighlightAndEmphasisDimming() = runComposeUiTest {
        // Two horizontal rows: each item spans 40 px, so the gap runs from x 80 to 320 on y 100
        // and on y 300.
        val at = mapOf(
            a to Offset(60f, 100f), b to Offset(340f, 100f),
            c to Offset(60f, 300f), d to Offset(340f, 300f),
        )
        val solid = SpatialEdge(SpatialId("ab"), a, b, SpatialEdgeShape.Straight, red, arrowToTarget = true)
        // Same red stroke with only dashing switched on, and no arrowhead requested.
        val dashed = SpatialEdge(SpatialId("cd"), c, d, SpatialEdgeShape.Straight, red.copy(dashed = true))
        lateinit var state: SpatialCanvasState
        setContent {
            // Passing the default emphasis is what lets the edge left out of a selection dim
            // further down.
            Board(at, onState = { state = it }, canvas = { s, modifier, items ->
                SpatialCanvas(
                    s, listOf(solid, dashed), modifier, SpatialCanvasStyle(background = Color.White),
                    emphasis = SpatialCanvasDefaults.emphasis(), items = items,
                )
            })
        }
        var px = pixels()
        // Arrowhead at b's left side (x = 320): wider than the 4 px stroke 15 px before its tip.
        assertTrue(px.at(Offset(305f, 96f)).isRed(), "no arrowhead")
        // The same spot on the dashed row stays white, so an arrowhead is drawn only where
        // arrowToTarget is set.
        assertTrue(px.at(Offset(305f, 296f)).isWhite(), "arrowhead on an edge that asked none")
        // Samples x 90 to 310, inside the gap between the item boxes, along each edge's centre
        // row.
        val solidRow = (90..310).map { px[it, 100] }
        val dashedRow = (90..310).map { px[it, 300] }
        assertTrue(solidRow.all { it.isRed() }, "solid edge has gaps")
        assertTrue(dashedRow.any { it.isRed() } && dashedRow.any { it.isWhite() }, "edge is not dashed")
        // Remembers the first red dash pixel so that the dimming check later reads a pixel that
        // was red before selection.
        val dash = (90..310).first { px[it, 300].isRed() }
        // The 4 px stroke centred on y 100 covers 98 to 102, so pixel row 102 is just outside it
        // before selection.
        assertTrue(px[200, 102].isWhite())

        // Selecting the solid edge puts it in the emphasis and leaves the dashed edge out.
        runOnIdle { state.selection.selectEdge(solid.id) }
        waitForIdle()
        px = pixels()
        // Highlight: a wider stroke and a blue glow beyond it.
        assertTrue(px[200, 102].isRed(), "selected edge not widened: ${px[200, 102]}")
        // Row 104 lies beyond even the widened stroke, so any blue there comes from the glow.
        val glow = px[200, 104]
        assertTrue(glow.blue - glow.red > 0.15f, "no glow: $glow")
        // The unrelated dashed edge fades to the dimmed edge alpha.
        assertTrue(px[dash, 300].isWhite(), "unrelated edge not dimmed: ${px[dash, 300]}")
    }

    @Test
    fun selectedEdgeIsHighlightedWhileNothingElseRecomposesTheCanvas() = runComposeUiTest {
        val at = mapOf(
            a to Offset(80f, 100f), b to Offset(320f, 100f),
            c to Offset(80f, 300f), d to Offset(320f, 300f),
        )
        val ab = SpatialEdge(SpatialId("ab"), a, b, SpatialEdgeShape.Straight, red)
        val cd = SpatialEdge(SpatialId("cd"), c, d, SpatialEdgeShape.Straight, red)
        lateinit var state: SpatialCanvasState
        // No emphasis is passed here, so selection changes the highlight only and dims nothing.
        setContent { Board(at, listOf(ab, cd), onState = { state = it }) }
        runOnIdle { state.selection.selectEdge(ab.id) }
        assertTrue(pixels()[200, 102].isRed(), "selected edge not highlighted: ${pixels()[200, 102]}")
        // Only the selection changes between these steps; the assertions show the highlight
        // follows it to cd and leaves ab.
        runOnIdle { state.selection.selectEdge(cd.id) }
        val px = pixels()
        assertTrue(px[200, 302].isRed(), "newly selected edge not highlighted: ${px[200, 302]}")
        assertTrue(px[200, 102].isWhite(), "highlight left on the deselected edge: ${px[200, 102]}")
    }

    @Test
    fun edgeLabelsSitOnMidpointsAndFadeOutWhenZoomedOut() = runComposeUiTest {
        val at = mapOf(a to Offset(60f, 100f), b to Offset(340f, 300f))
        val edge = SpatialEdge(SpatialId("e"), a, b, stroke = red)
        // All three label colours are black, so the chip at full opacity reads near zero red over
        // the red edge.
        val black = SpatialEdgeLabelColors(Color.Black, Color.Black, Color.Black)
        // A zero perpendicular offset puts the label's centre on the path midpoint; labels fade
        // between 18 and 12 dp and hide below 12 dp.
        val style = SpatialCanvasStyle(
            background = Color.White,
            edgeLabelStyle = SpatialEdgeLabelStyle(
                perpendicularOffset = 0.dp,
                fadeBelowSize = 18.dp,
                hiddenBelowSize = 12.dp,
            ),
        )
        lateinit var state: SpatialCanvasState
        setContent {
            Board(at, onState = { state = it }, canvas = { s, modifier, items ->
                SpatialCanvas(
                    s, listOf(edge), modifier, style,
                    edgeLabel = { SpatialEdgeLabelChip(edge.id.value, this, colors = black) }, items = items,
                )
            })
        }
        // Recomputes the edge's geometry from the same state and style to get the midpoint the
        // label should sit on.
        val ports = edgePorts(listOf(edge), state, style.portMinSeparation)
        val g = edgeGeometry(edge, state, style.curveBulge, 0, ports, style.curveBaseBulge)!!
        val mid = SpatialGeometry.pathMidpoint(g.points()).center
        val bounds = onNodeWithTag(SpatialTestTags.edgeLabel(edge.id)).fetchSemanticsNode().boundsInRoot
        // Allows 1.5 px for rounding between the label's layout bounds and the computed midpoint.
        assertTrue((bounds.center - mid).getDistance() < 1.5f, "label at ${bounds.center}, midpoint $mid")

        // 24 dp reference × 0.4 = 9.6 dp, below the 12 dp at which labels hide.
        runOnIdle { state.viewport.snapTo(0.4f, Offset.Zero) }
        onNodeWithTag(SpatialTestTags.edgeLabel(edge.id)).assertDoesNotExist()
        // Back at scale 1 the label node is composed again.
        runOnIdle { state.viewport.snapTo(1f, Offset.Zero) }
        onNodeWithTag(SpatialTestTags.edgeLabel(edge.id)).assertExists()
        // Near-zero red under the label's centre means the black chip fully covers the red edge
        // again.
        assertTrue(labelCentre(edge.id).red < 0.1f, "label not opaque after zooming back: ${labelCentre(edge.id)}")
        // 24 dp × 0.625 = 15 dp, halfway between 12 and 18: the black chip over the red edge draws half red.
        runOnIdle { state.viewport.snapTo(0.625f, Offset.Zero) }
        // Halfway through the fade band the chip draws at about half alpha, so black over red
        // gives red near 0.5.
        assertEquals(0.5f, labelCentre(edge.id).red, 0.1f)
    }

    /**
     * Waits for the pending viewport change to draw, then reads the pixel under the centre of the
     * label node's bounds.
     */
    private fun ComposeUiTest.labelCentre(id: SpatialId): Color {
        waitForIdle()
        return pixels().at(onNodeWithTag(SpatialTestTags.edgeLabel(id)).fetchSemanticsNode().boundsInRoot.center)
    }

    @Test
    fun edgeLabelsAreCulledByBudgetAndPriority() = runComposeUiTest {
        // Eight separate horizontal edges, and two more sharing one pair so their labels collide.
        val at = HashMap<SpatialId, Offset>()
        val edges = ArrayList<SpatialEdge>()
        // Rows at y 30, 70, …, 310, spaced 40 px apart, so no two of these edge midpoints collide.
        for (row in 0 until 8) {
            val from = SpatialId("l$row")
            val to = SpatialId("r$row")
            at[from] = Offset(40f, 30f + row * 40f)
            at[to] = Offset(360f, 30f + row * 40f)
            edges += SpatialEdge(SpatialId("e$row"), from, to, SpatialEdgeShape.Straight)
        }
        // These three edges get priority 2 and the rest 1, so a budget of three should keep
        // exactly these.
        val top = setOf(SpatialId("e2"), SpatialId("e5"), SpatialId("e6"))
        // Budget and edge list are state, so the second phase recomposes the same canvas.
        var budget by mutableStateOf<SpatialLabelBudget>(SpatialLabelBudget.Fixed(3))
        var shown by mutableStateOf<List<SpatialEdge>>(edges)
        setContent {
            Board(at, canvas = { s, modifier, items ->
                SpatialCanvas(
                    s, shown, modifier,
                    SpatialCanvasStyle(
                        edgeLabelStyle = SpatialEdgeLabelStyle(
                            budget = budget,
                            priority = { if (it.id in top) 2f else 1f },
                        ),
                    ),
                    edgeLabel = { SpatialEdgeLabelChip(edge.id.value, this) }, items = items,
                )
            }, item = { Box(Modifier.size(8.dp)) })
        }
        waitForIdle()
        assertEquals(3, labelCount(), "a Fixed(3) budget shows three labels")
        // Under the Fixed(3) budget the three shown labels are exactly the priority-2 edges.
        top.forEach { onNodeWithTag(SpatialTestTags.edgeLabel(it)).assertExists() }

        // Two edges on the same pair: their labels overlap, and only the higher priority one stays.
        budget = SpatialLabelBudget.Unlimited
        // e0 and e2 join the same pair with straight shapes, so their labels meet at one spot; e2
        // has priority 2 and e0 priority 1.
        shown = listOf(
            SpatialEdge(SpatialId("e0"), SpatialId("l3"), SpatialId("r3"), SpatialEdgeShape.Straight),
            SpatialEdge(SpatialId("e2"), SpatialId("l3"), SpatialId("r3"), SpatialEdgeShape.Straight),
        )
        waitForIdle()
        onNodeWithTag(SpatialTestTags.edgeLabel(SpatialId("e2"))).assertExists()
        onNodeWithTag(SpatialTestTags.edgeLabel(SpatialId("e0"))).assertDoesNotExist()
    }

    @Test
    fun excentricOverlayListsLabelsNearTheFocus() = runComposeUiTest {
        val at = mapOf(
            a to Offset(60f, 100f), b to Offset(340f, 100f),
            c to Offset(60f, 300f), d to Offset(340f, 300f),
        )
        val near = SpatialEdge(SpatialId("near"), a, b, SpatialEdgeShape.Straight)
        val far = SpatialEdge(SpatialId("far"), c, d, SpatialEdgeShape.Straight)
        setContent {
            Board(at, canvas = { s, modifier, items ->
                SpatialCanvas(
                    s, listOf(near, far), modifier,
                    edgeLabel = { BasicText(edge.id.value) },
                    excentricFocus = Offset(200f, 100f),
                    items = items,
                )
            })
        }
        onNodeWithTag(SpatialTestTags.excentricOverlay).assertExists()
        onNodeWithTag(SpatialTestTags.excentricLabel(far.id)).assertDoesNotExist()
        // The anchor lies at the focus's x, so the label goes to the right column, 28 dp past it.
        val label = onNodeWithTag(SpatialTestTags.excentricLabel(near.id)).fetchSemanticsNode().boundsInRoot
        // 200 + 28 dp, which at density 1 is 228 px.
        assertEquals(228f, label.left, 1f)
    }

    @Test
    fun dragCalloutShowsWhileAnItemIsDragged() = runComposeUiTest {
        val at = mapOf(a to Offset(200f, 250f))
        setContent {
            Board(at, canvas = { s, modifier, items ->
                SpatialCanvas(s, modifier = modifier, dragCallout = { id -> BasicText("moving ${id.value}") }, items = items)
            })
        }
        onNodeWithTag(SpatialTestTags.dragCallout).assertDoesNotExist()
        // Presses on item a and moves it 40 px right in four steps, keeping the pointer down so
        // the callout can be checked mid-drag.
        onNodeWithTag(SpatialTestTags.item(a)).performTouchInput {
            down(center)
            repeat(4) { moveBy(Offset(10f, 0f)) }
        }
        onNodeWithTag(SpatialTestTags.dragCallout).assertExists()
        // The card floats above the dragged item.
        val card = onNodeWithText("moving a").fetchSemanticsNode().boundsInRoot
        val item = onNodeWithTag(SpatialTestTags.item(a)).fetchSemanticsNode().boundsInRoot
        assertTrue(card.bottom <= item.top, "card $card not above item $item")
        // Lifting the pointer ends the drag, and the callout is removed with it.
        onNodeWithTag(SpatialTestTags.item(a)).performTouchInput { up() }
        onNodeWithTag(SpatialTestTags.dragCallout).assertDoesNotExist()
    }

    @Test
    fun focusMovesTheCameraToTheItemsPerTrigger() {
        // Each trigger gets its own runComposeUiTest, so every run starts from a fresh composition
        // and camera.
        for (trigger in SpatialFocusTrigger.entries) runComposeUiTest {
            // b lies at (900, 700), outside the 400 px canvas, so it can be seen only if the
            // camera moves to it.
            val placed = mutableMapOf(a to Offset(100f, 100f), b to Offset(900f, 700f))
            var ids by mutableStateOf(listOf(a, b))
            lateinit var state: SpatialCanvasState
            setContent {
                // The custom canvas ignores Board's item lambda and registers the ids list itself,
                // so adding to ids registers a new item.
                Board(placed, onState = { state = it }, canvas = { s, modifier, _ ->
                    SpatialCanvas(
                        s, modifier = modifier,
                        focus = SpatialFocusSpec(SpatialFocusPolicy.LastRegistered, trigger),
                    ) { ids.forEach { id -> item(id) { Box(Modifier.size(40.dp)) } } }
                })
            }
            waitForIdle()
            // Centre of the 400 px canvas; a focused item is expected to land here.
            val centre = Offset(200f, 200f)
            // With the LastRegistered policy the first frame centres b, the last registered item.
            assertTrue((state.viewport.spaceToScreen(placed.getValue(b)) - centre).getDistance() < 1f, "$trigger")
            runOnIdle {
                // c is positioned before it is registered, so a refocus on it has a known target.
                state.setPosition(c, Offset(-600f, 300f))
                ids = listOf(a, b, c)
            }
            waitForIdle()
            // Only the ItemsChanged trigger moves the camera to the newly registered c; every
            // other trigger keeps b centred.
            val focused = if (trigger == SpatialFocusTrigger.ItemsChanged) Offset(-600f, 300f) else placed.getValue(b)
            assertTrue((state.viewport.spaceToScreen(focused) - centre).getDistance() < 1f, "$trigger after a change")
        }
    }

    @Test
    fun gridUnderlayAndDefaultItemDecoration() = runComposeUiTest {
        // a's box spans 280 to 320 in both axes; b's spans 80 to 120 in x and 280 to 320 in y.
        val at = mapOf(a to Offset(300f, 300f), b to Offset(100f, 300f))
        // 32 dp dots in black; held in state so the style can switch to lines on the same canvas.
        var grid by mutableStateOf(SpatialGrid(32.dp, Color.Black, SpatialGrid.Style.Dots))
        lateinit var state: SpatialCanvasState
        setContent {
            Board(at, onState = { state = it }, canvas = { s, modifier, items ->
                SpatialCanvas(
                    s, modifier = modifier,
                    style = SpatialCanvasStyle(background = Color.White, grid = grid),
                    underlay = { scope, _ -> scope.drawRect(Color.Green, Offset(70f, 30f), Size(180f, 300f)) },
                    emphasis = SpatialCanvasDefaults.emphasis(),
                    items = items,
                )
            }, item = { Box(Modifier.size(40.dp).background(Color.Blue)) })
        }
        var px = pixels()
        // (64, 64) sits on a grid point, 2 × 32 in both axes, so it is darkened by a dot.
        assertTrue(px[64, 64].red < 0.5f, "no grid dot: ${px[64, 64]}")
        // 304 and 80 both fall halfway between grid lines, and x 304 is outside the underlay, so
        // the pixel stays white.
        assertTrue(px[304, 80].isWhite())
        // (200, 80) is inside the underlay and off the grid, so it reads exact green.
        assertEquals(Color.Green, px[200, 80], "no underlay")
        // b's box lies within the underlay, and a pure blue pixel shows items are drawn above it.
        assertEquals(Color.Blue, px[100, 300], "underlay drawn over item b")
        // Four pixels above a's top edge, still empty before selection.
        assertTrue(px[300, 276].isWhite())
        grid = grid.copy(style = SpatialGrid.Style.Lines)
        waitForIdle()
        px = pixels()
        // x 64 lies on a vertical grid line, so with Lines the whole column darkens, including y
        // 80.
        assertTrue(px[64, 80].red < 0.8f, "no grid line: ${px[64, 80]}")
        assertTrue(px[304, 80].isWhite())

        runOnIdle { state.selection.select(a) }
        waitForIdle()
        px = pixels()
        // Ring 3 dp outside a's 40 px box (top edge at 280).
        val ring = px[300, 276]
        assertTrue(ring.blue > 0.8f && ring.red < 0.5f, "no selection ring: $ring")
        // b is outside the emphasis and dims to 0.14 alpha.
        assertTrue(px[100, 300].blue < 0.5f, "unrelated item not dimmed: ${px[100, 300]}")
        // The selected item keeps its full colour while the unselected one fades.
        assertEquals(Color.Blue, px[300, 300])
    }

    @Test
    fun newlyAddedItemPlaysItsAppearAnimation() = runComposeUiTest {
        var ids by mutableStateOf(listOf(a))
        lateinit var state: SpatialCanvasState
        setContent {
            // The canvas ignores Board's items and registers ids itself, so b can be added after
            // the first frame.
            Board(mapOf(a to Offset(100f, 200f)), onState = { state = it }, canvas = { s, modifier, _ ->
                SpatialCanvas(s, modifier = modifier, style = SpatialCanvasStyle(background = Color.White)) {
                    ids.forEach { id -> item(id) { Box(Modifier.size(40.dp).background(Color.Blue)) } }
                }
            })
        }
        // Items of the first frame show at once.
        assertEquals(Color.Blue, pixels()[100, 200])
        // With the clock stopped, frames advance only when the test steps them, so a point inside
        // the animation can be captured.
        mainClock.autoAdvance = false
        runOnIdle {
            // b is positioned before it is registered, so it appears at (300, 200).
            state.setPosition(b, Offset(300f, 200f))
            ids = listOf(a, b)
        }
        mainClock.advanceTimeByFrame()
        mainClock.advanceTimeByFrame()
        // The added item fades in from transparent.
        assertTrue(pixels()[300, 200].red > 0.5f, "no appear animation: ${pixels()[300, 200]}")
        // After 400 ms more the animation has finished and the item is opaque blue.
        mainClock.advanceTimeBy(400)
        assertEquals(Color.Blue, pixels()[300, 200])
    }

    @Test
    fun canvasAndItemsCarryTheirDescriptions() = runComposeUiTest {
        var describe by mutableStateOf<((SpatialId) -> String)?>(null)
        setContent {
            Board(mapOf(a to Offset(100f, 100f)), canvas = { s, modifier, items ->
                val custom = describe
                if (custom == null) {
                    // With only a canvas description, items receive the default "Item <id>" text
                    // checked below.
                    SpatialCanvas(s, modifier = modifier, contentDescription = "Board", items = items)
                } else {
                    // A semantics description function replaces the default item text.
                    SpatialCanvas(s, modifier = modifier, semanticsDescription = custom, items = items)
                }
            })
        }
        onNodeWithTag(SpatialTestTags.canvas).assertContentDescriptionEquals("Board")
        onNodeWithTag(SpatialTestTags.item(a)).assertContentDescriptionEquals("Item a")
        // Changing the state swaps the canvas call, and the item's description follows.
        describe = { id -> "Node ${id.value}" }
        onNodeWithTag(SpatialTestTags.item(a)).assertContentDescriptionEquals("Node a")
    }

    @Test
    fun uprightDegreesStayInTheirRange() {
        // Up and down along one line read the same way, as left and right do.
        assertEquals(spatialTangentDegrees(Offset(0f, 1f)), spatialTangentDegrees(Offset(0f, -1f)))
        assertEquals(spatialTangentDegrees(Offset(1f, 0f)), spatialTangentDegrees(Offset(-1f, 0f)))
        // Angles beyond a full half-turn on either side, plus both vertical directions.
        for (deg in listOf(-270f, -90f, 90f, 270f, 450f)) {
            val upright = spatialUprightDegrees(deg)
            // Every result must fall in the half-open range from -90 to 90, including 90 itself.
            assertTrue(upright > -90f && upright <= 90f, "$deg gives $upright")
        }
    }
}
