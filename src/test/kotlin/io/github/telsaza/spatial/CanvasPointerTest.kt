/*
 * Drives SpatialCanvas with touch, mouse, wheel and key input and checks the resulting camera
 * offset and scale, item positions and the callbacks reported by SpatialCanvasInteractions. The
 * canvas helper composes a caller-supplied canvas with two 40 px items on a camera without fling,
 * places them after the first composition, and returns the state for assertions. Gestures go to
 * the canvas node through its test tag; mouseDrag splits each drag into two equal moves. Tests
 * that check callbacks advance the clock between gestures so that each one completes before the
 * next begins.
 */
package io.github.telsaza.spatial

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.MouseButton
import androidx.compose.ui.test.MouseInjectionScope
import androidx.compose.ui.test.ScrollWheel
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.dp
import java.awt.Cursor
import kotlin.math.abs
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class CanvasPointerTest {
    /**
     * Item ids used by every test; the canvas helper places a at (100, 200) and b at (300, 200).
     */
    private val a = SpatialId("a")
    private val b = SpatialId("b")
    private val size400 = Modifier.size(400.dp)

    /**
     * Shows [canvas] with items a at (100, 200) and b at (300, 200), 40 px each, on a camera with
     * no fling (so a pan is exactly the drag), and returns its state.
     */
    private fun ComposeUiTest.canvas(
        canvas: @Composable (SpatialCanvasState, SpatialItemsScope.() -> Unit) -> Unit,
    ): SpatialCanvasState {
        lateinit var state: SpatialCanvasState
        setContent {
            // The state is assigned during composition; setContent composes at once, so the helper
            // can return it afterwards.
            state = rememberSpatialCanvasState(
                rememberSpatialViewportState(camera = SpatialCameraSpec(fling = SpatialFlingSpec.None)),
            )
            canvas(state) {
                item(a) { BasicText("a", Modifier.size(40.dp)) }
                item(b) { BasicText("b", Modifier.size(40.dp)) }
            }
        }
        // Placement runs after composition here, not before the first frame as in a remember
        // block.
        runOnIdle { state.setPositions(mapOf(a to Offset(100f, 200f), b to Offset(300f, 200f))) }
        return state
    }

    private val ComposeUiTest.canvasNode: SemanticsNodeInteraction get() = onNodeWithTag("spatial:canvas")

    private fun ComposeUiTest.mouseDrag(from: Offset, by: Offset, button: MouseButton = MouseButton.Primary) {
        // A drag of (-40, -20) becomes two moves of (-20, -10) between press and release.
        canvasNode.performMouseInput { moveTo(from); press(button); moveBy(by / 2f); moveBy(by / 2f); release(button) }
    }

    private fun ComposeUiTest.clickAt(at: Offset) {
        canvasNode.performMouseInput { click(at) }
    }

    @Test
    fun panByTouchMiddleDragSpaceDragAndWheel() = runComposeUiTest {
        val focus = FocusRequester()
        val state = canvas { state, items ->
            SpatialCanvas(
                state,
                modifier = size400.focusRequester(focus).spatialKeyboardNavigation(state.viewport),
                items = items,
            )
        }
        val viewport = state.viewport
        // A touch drag on empty canvas totalling (60, 20) pans the camera by exactly that amount.
        canvasNode.performTouchInput { down(Offset(200f, 50f)); moveBy(Offset(30f, 0f)); moveBy(Offset(30f, 20f)); up() }
        runOnIdle { assertEquals(Offset(60f, 20f), viewport.offset) }
        // A middle-button drag pans too: (60, 20) + (-40, -20) gives (20, 0).
        mouseDrag(Offset(200f, 50f), Offset(-40f, -20f), MouseButton.Tertiary)
        runOnIdle { assertEquals(Offset(20f, 0f), viewport.offset) }
        // Space reaches the canvas once key focus is inside it.
        runOnIdle { focus.requestFocus() }
        // The move cursor's description, looked for in the canvas node's modifier list to tell
        // whether the grab icon is shown.
        val grab = "icon=${PointerIcon(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR))}"
        fun shownIcon() = canvasNode.fetchSemanticsNode().layoutInfo.getModifierInfo().joinToString { "${it.modifier}" }
        canvasNode.performKeyInput { keyDown(Key.Spacebar) }
        assertTrue(grab in shownIcon())
        // With Space held, a primary-button drag pans as well: (20, 0) + (-20, 40) gives (0, 40).
        mouseDrag(Offset(200f, 50f), Offset(-20f, 40f))
        canvasNode.performKeyInput { keyUp(Key.Spacebar) }
        runOnIdle { assertEquals(Offset(0f, 40f), viewport.offset) }
        assertTrue(grab !in shownIcon())
        // The default policy pans on a plain wheel, and sideways with Shift.
        canvasNode.performMouseInput { moveTo(Offset(200f, 50f)); scroll(1f, ScrollWheel.Vertical) }
        runOnIdle { assertEquals(Offset(0f, -20f), viewport.offset) }
        canvasNode.performKeyInput { keyDown(Key.ShiftLeft) }
        // With Shift held the same notch pans sideways: (0, -20) becomes (-60, -20).
        canvasNode.performMouseInput { scroll(1f, ScrollWheel.Vertical) }
        canvasNode.performKeyInput { keyUp(Key.ShiftLeft) }
        runOnIdle { assertEquals(Offset(-60f, -20f), viewport.offset) }
    }

    @Test
    fun aFastSwipeFlingsTheCameraOnAndAnItemDragDoesNot() = runComposeUiTest {
        lateinit var state: SpatialCanvasState
        setContent {
            // This state uses the default camera, which flings, unlike the canvas helper.
            state = rememberSpatialCanvasState()
            SpatialCanvas(state, modifier = size400) { item(a) { BasicText("a", Modifier.size(40.dp)) } }
        }
        runOnIdle { state.setPosition(a, Offset(100f, 200f)) }
        // A swipe that starts on item a drags the item and leaves the camera untouched.
        canvasNode.performTouchInput { swipe(Offset(100f, 200f), Offset(200f, 200f), durationMillis = 100) }
        runOnIdle { assertEquals(Offset.Zero, state.viewport.offset) }
        canvasNode.performTouchInput { swipe(Offset(200f, 50f), Offset(300f, 50f), durationMillis = 100) }
        // The swipe covered 100 px, so an offset past 150 shows the camera kept moving after
        // release.
        runOnIdle { assertTrue(state.viewport.offset.x > 150f) }
    }

    @Test
    fun aMiddleDragPastTheBoundsSettlesBackLikeATouchDrag() = runComposeUiTest {
        lateinit var state: SpatialCanvasState
        setContent {
            state = rememberSpatialCanvasState(
                rememberSpatialViewportState(camera = SpatialCameraSpec(boundsPolicy = SpatialBoundsPolicy.RubberBand())),
            )
            SpatialCanvas(state, modifier = size400) { item(a) { BasicText("a", Modifier.size(40.dp)) } }
        }
        runOnIdle { state.setPositions(mapOf(a to Offset(200f, 200f))) }
        // A 300 px touch pan to the right; the settled offset is read once the camera has stopped.
        canvasNode.performTouchInput { down(Offset(50f, 50f)); repeat(3) { moveBy(Offset(100f, 0f)) }; up() }
        val settled = runOnIdle { state.viewport.offset }
        // Resets the camera so that the mouse drag starts from the same place.
        runOnIdle { state.viewport.snapTo(1f, Offset.Zero) }
        canvasNode.performMouseInput {
            moveTo(Offset(50f, 50f)); press(MouseButton.Tertiary); repeat(3) { moveBy(Offset(100f, 0f)) }
            // Moving back after release adds no pan; it only moves the hovering pointer.
            release(MouseButton.Tertiary); moveTo(Offset(50f, 50f))
        }
        // Settling leaves less than 200 of the 300 px pan, and the middle-button drag must settle
        // at exactly the same offset.
        runOnIdle { assertTrue(settled.x < 200f); assertEquals(settled, state.viewport.offset) }
    }

    @Test
    fun zoomByWheelAroundThePointerAndByPinch() = runComposeUiTest {
        val state = canvas { state, items -> SpatialCanvas(state, modifier = size400, items = items) }
        val viewport = state.viewport
        val pointer = Offset(120f, 80f)
        // The space point under the pointer before zooming, which should stay under it afterwards.
        val spaceUnderPointer = runOnIdle { viewport.screenToSpace(pointer) }
        // Ctrl with an upward wheel notch zooms in by a factor of 1.1 around the pointer.
        canvasNode.performKeyInput { keyDown(Key.CtrlLeft) }
        canvasNode.performMouseInput { moveTo(pointer); scroll(-1f, ScrollWheel.Vertical) }
        canvasNode.performKeyInput { keyUp(Key.CtrlLeft) }
        runOnIdle {
            assertEquals(1.1f, viewport.scale, 1e-4f)
            val stays = viewport.spaceToScreen(spaceUnderPointer)
            assertEquals(pointer.x, stays.x, 1e-3f)
            assertEquals(pointer.y, stays.y, 1e-3f)
        }
        canvasNode.performTouchInput {
            // Fingers 100 px apart spread to 200 px apart, doubling the scale: 1.1 × 2 = 2.2.
            down(0, Offset(150f, 50f)); down(1, Offset(250f, 50f))
            updatePointerTo(0, Offset(100f, 50f)); updatePointerTo(1, Offset(300f, 50f)); move()
            up(0); up(1)
        }
        runOnIdle { assertEquals(2.2f, viewport.scale, 0.05f) }
    }

    @Test
    fun itemDragMovesTheItemInSpaceUnits() = runComposeUiTest {
        val log = mutableListOf<String>()
        var snap by mutableStateOf(false)
        var mode by mutableStateOf(SpatialDragMode.Immediate)
        // The rect constraint, held in state so the test can replace it with a region constraint
        // later.
        var constraint by mutableStateOf(SpatialDragConstraint.insideRect { Rect(0f, 0f, 400f, 260f) })
        val state = canvas { state, items ->
            SpatialCanvas(
                state,
                modifier = size400,
                style = SpatialCanvasStyle(grid = SpatialGrid(spacing = 32.dp)),
                interactions = SpatialCanvasInteractions(
                    onItemDragStart = { log += "start ${it.value}" },
                    onItemDragging = { _, _ -> if (log.last() != "dragging") log += "dragging" },
                    onItemMoved = { id, at -> log += "moved ${id.value} $at" },
                ),
                dragMode = mode,
                snapToGrid = snap,
                dragConstraint = constraint,
                items = items,
            )
        }
        runOnIdle { state.viewport.snapTo(2f, Offset(-100f, -300f)) } // a is at screen (100, 100)
        mouseDrag(Offset(100f, 100f), Offset(60f, 20f))
        runOnIdle {
            // (60, 20) screen px at scale 2 is (30, 10) space units.
            val at = state.position(a)
            // 100 + 30 and 200 + 10.
            assertEquals(130f, at.x, 0.5f)
            assertEquals(210f, at.y, 0.5f)
            assertEquals(listOf("start a", "dragging", "moved a $at"), log)
        }
        // The constraint keeps the 40-unit item inside y 0..260 however far it is dragged.
        val onA = { runOnIdle { state.viewport.spaceToScreen(state.position(a)) } }
        // 300 px at scale 2 is 150 units, far more than the room the rect leaves.
        mouseDrag(onA(), Offset(0f, 300f))
        // The 40-unit item's half-height is 20, so its centre can go down to 260 - 20 = 240 and no
        // further.
        runOnIdle { assertEquals(240f, state.position(a).y) }
        // Kept out of b's region (b at x 300, 40 wide) widened by a 20-unit gap: a stops at x 240.
        runOnIdle {
            // b's box spans x 280 to 320; the 20-unit gap pushes the blocked edge out to 260, and
            // a's half-width of 20 stops its centre at 240.
            val regions = mapOf("b" to state.itemBounds(b)!!)
            constraint = SpatialDragConstraint.insideRegions({ it.value }, { regions }, gap = 20f)
            state.setPosition(a, Offset(130f, 200f))
        }
        val start = onA()
        canvasNode.performMouseInput {
            // Twelve 20 px moves total 240 px, which is 120 units at scale 2, so unconstrained a
            // would reach x 250.
            moveTo(start); press(); repeat(12) { moveBy(Offset(20f, 0f)) }; release(); moveTo(start)
        }
        runOnIdle { assertEquals(Offset(240f, 200f), state.position(a)) }
        // A drop snaps to the 32-unit grid.
        runOnIdle { snap = true; state.setPosition(a, Offset(130f, 200f)) }
        // (-50, -60) px is (-25, -30) units, which moves a off the grid before the drop snaps it.
        mouseDrag(onA(), Offset(-50f, -60f))
        runOnIdle {
            val at = state.position(a)
            assertEquals(0f, at.x % 32f)
            assertEquals(0f, at.y % 32f)
        }
        // LongPress ignores a quick drag and follows one after a long press; Disabled never moves.
        runOnIdle { mode = SpatialDragMode.LongPress }
        val before = runOnIdle { state.position(a) }
        // A quick drag under LongPress starts no item drag, so a keeps its position.
        mouseDrag(onA(), Offset(60f, 0f))
        runOnIdle { assertEquals(before, state.position(a)) }
        canvasNode.performMouseInput { moveTo(onA()); press() }
        // Holding the button for 1000 ms counts as a long press, after which moves drag the item.
        mainClock.advanceTimeBy(1000)
        canvasNode.performMouseInput { moveBy(Offset(30f, 0f)); moveBy(Offset(30f, 0f)); release() }
        // 60 px is 30 units; snapping is still on, so the drop lands on the snapped point.
        runOnIdle { assertEquals(snapToGrid(before + Offset(30f, 0f), 32f), state.position(a)) }
        runOnIdle { mode = SpatialDragMode.Disabled }
        val settled = runOnIdle { state.position(a) }
        mouseDrag(onA(), Offset(60f, 60f))
        // With Disabled even this drag leaves a where it was.
        runOnIdle { assertEquals(settled, state.position(a)) }
    }

    @Test
    fun itemAndCanvasTapsReportTheirTargets() = runComposeUiTest {
        val log = mutableListOf<String>()
        val state = canvas { state, items ->
            SpatialCanvas(
                state,
                modifier = size400,
                interactions = SpatialCanvasInteractions(
                    onItemTap = { log += "tap ${it.value}" },
                    onItemDoubleTap = { log += "double ${it.value}" },
                    onItemLongPress = { log += "long ${it.value}" },
                    onItemSecondaryTap = { id, at -> log += "secondary ${id.value} $at" },
                    onItemHover = { log += "hover ${it?.value}" },
                    onCanvasTap = { log += "canvas tap $it" },
                    onCanvasLongPress = { log += "canvas long $it" },
                    onSecondaryTap = { log += "canvas secondary $it" },
                ),
                items = items,
            )
        }
        runOnIdle { state.viewport.snapTo(2f, Offset(-100f, -300f)) } // a is at screen (100, 100)
        // Nothing is hovered yet, so nothing is reported.
        runOnIdle { assertEquals(emptyList(), log) }
        // Moving onto a reports a hover of a.
        canvasNode.performMouseInput { moveTo(Offset(100f, 100f)) }
        runOnIdle { assertEquals(listOf("hover a"), log); log.clear() }
        // Each gesture waits out the double-tap timeout before the next.
        fun mouse(gesture: MouseInjectionScope.() -> Unit) {
            canvasNode.performMouseInput(gesture)
            mainClock.advanceTimeBy(1000)
        }
        mouse { click(Offset(100f, 100f)) }
        mouse { doubleClick(Offset(100f, 100f)) }
        mouse { longClick(Offset(100f, 100f)) }
        // The item's secondary position is local to it, in space units: its box starts at (80, 180).
        mouse { rightClick(Offset(110f, 104f)) }
        runOnIdle {
            assertEquals(listOf("tap a", "double a", "long a", "secondary a ${Offset(25f, 22f)}"), log)
            log.clear()
        }
        // Canvas taps report space positions; the canvas secondary tap reports its screen position.
        mouse { click(Offset(200f, 50f)) }
        mouse { longClick(Offset(200f, 50f)) }
        mouse { rightClick(Offset(200f, 50f)) }
        val space = Offset(150f, 175f)
        runOnIdle {
            assertEquals(
                listOf("hover null", "canvas tap $space", "canvas long $space", "canvas secondary ${Offset(200f, 50f)}"),
                log,
            )
        }
    }

    @Test
    fun edgeTapHitsTheDrawnEdgeOnly() = runComposeUiTest {
        // No shape or stroke is given, so the edge uses the defaults.
        val edge = SpatialEdge(SpatialId("e"), a, b)
        val log = mutableListOf<String>()
        var style by mutableStateOf(SpatialCanvasStyle(background = Color.White))
        canvas { state, items ->
            SpatialCanvas(
                state,
                edges = listOf(edge),
                modifier = size400,
                style = style,
                interactions = SpatialCanvasInteractions(
                    onEdgeTap = { log += "edge ${it.id.value}" },
                    onCanvasTap = { log += "canvas" },
                ),
                items = items,
            )
        }
        // The row where the edge is drawn halfway between a (100, 200) and b (300, 200).
        fun drawnY(): Float {
            // Scans column x 200 from the top for the first pixel that is not near white on the
            // white background, which is taken as the drawn edge.
            val pixels = canvasNode.captureToImage().toPixelMap()
            return (0 until pixels.height).first { pixels[200, it].red < 0.9f }.toFloat()
        }
        fun tap(at: Offset) {
            clickAt(at)
            mainClock.advanceTimeBy(1000)
        }
        val straight = drawnY()
        tap(Offset(200f, straight))
        // 40 px below the drawn line is empty canvas, so the tap goes to the canvas.
        tap(Offset(200f, straight + 40f))
        runOnIdle { assertEquals(listOf("edge e", "canvas"), log); log.clear() }
        // A new bulge moves the drawn edge, and taps follow it.
        runOnIdle { style = style.copy(curveBaseBulge = 120f) }
        val curved = drawnY()
        assertTrue(abs(curved - straight) > 40f)
        // The old straight row is now empty canvas, and the new curved row is a hit.
        tap(Offset(200f, straight))
        tap(Offset(200f, curved))
        runOnIdle { assertEquals(listOf("canvas", "edge e"), log) }
    }

    @Test
    fun marqueeByDragAndByTwoTaps() = runComposeUiTest {
        val selected = mutableListOf<Pair<Set<SpatialId>, Rect>>()
        var marquee by mutableStateOf<SpatialMarqueeState?>(null)
        canvas { state, items ->
            SpatialCanvas(
                state,
                modifier = size400,
                style = SpatialCanvasStyle(background = Color.White),
                interactions = SpatialCanvasInteractions(onMarqueeSelect = { ids, rect -> selected += ids to rect }),
                marquee = marquee,
                items = items,
            )
        }
        val band = Rect(50f, 150f, 150f, 250f) // holds a (100, 200), not b (300, 200)
        // Presses at the band's corner and moves 100 px each way without releasing, so the band is
        // still showing when captured.
        canvasNode.performMouseInput { moveTo(band.topLeft); press(); moveBy(Offset(50f, 50f)); moveBy(Offset(50f, 50f)) }
        val pixels = canvasNode.captureToImage().toPixelMap()
        // The band is painted (blue over white) while the button is held.
        assertTrue(pixels[60, 160].let { it.blue > it.red + 0.05f })
        // Releasing reports the enclosed ids with the band rectangle.
        canvasNode.performMouseInput { release() }
        runOnIdle { assertEquals(listOf(setOf(a) to band), selected); selected.clear() }
        // After release the band is gone and the pixel is white again.
        assertTrue(canvasNode.captureToImage().toPixelMap()[60, 160].red > 0.99f)
        // With a marquee state, the first tap sets the anchor and the second closes the band.
        runOnIdle { marquee = SpatialMarqueeState(onAnchor = { marquee = SpatialMarqueeState(it, marquee!!.onAnchor) }) }
        clickAt(band.bottomRight)
        runOnIdle { assertEquals(band.bottomRight, marquee?.anchor) }
        // The second tap, at the opposite corner, gives the same rectangle as the drag.
        clickAt(band.topLeft)
        runOnIdle { assertEquals(listOf(setOf(a) to band), selected) }
    }

    @Test
    fun connectDrawsTheThreadAndDropsOnTheTappedItem() = runComposeUiTest {
        val log = mutableListOf<String>()
        var connect by mutableStateOf<SpatialConnectState?>(null)
        canvas { state, items ->
            SpatialCanvas(
                state,
                modifier = size400,
                style = SpatialCanvasStyle(background = Color.White),
                interactions = SpatialCanvasInteractions(onItemTap = { log += "tap ${it.value}" }),
                connect = connect,
                // Already Disabled, so connecting leaves the item's modifier chain as it was.
                dragMode = SpatialDragMode.Disabled,
                items = items,
            )
        }
        // An item tap before connecting starts b's tap detector.
        clickAt(Offset(300f, 200f))
        // Connecting from a; onDrop receives the tapped item, or null for empty canvas.
        runOnIdle { connect = SpatialConnectState(from = a, onDrop = { log += "drop ${it?.value}" }) }
        canvasNode.performMouseInput { moveTo(Offset(200f, 100f)) }
        // Some pixel near the middle of the line from a (100, 200) to the pointer is drawn.
        val pixels = canvasNode.captureToImage().toPixelMap()
        // The line from a (100, 200) to the pointer (200, 100) follows y = 300 - x; the check
        // allows one pixel either side.
        assertTrue((130..170).any { x -> (-1..1).any { dy -> pixels[x, 300 - x + dy].red < 0.9f } })
        // During connect a tap on b reports a drop on b and no item tap; the tap on empty canvas
        // that follows drops on null.
        clickAt(Offset(300f, 200f))
        clickAt(Offset(200f, 50f))
        runOnIdle { assertEquals(listOf("tap b", "drop b", "drop null"), log) }
    }
}
