/*
 * Compose UI tests for the controls built around a canvas: the minimap, the editable label,
 * keyboard navigation and the interaction builder. Each test composes the control beside or around
 * a SpatialCanvas, then sets item positions inside runOnIdle so the change lands in the composed
 * state. Assertions read the camera through state.viewport or read callbacks collected into local
 * lists and variables. The minimap test reads pixels through minimapTransform, which maps space
 * points to minimap pixels.
 */
package io.github.telsaza.spatial

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class ControlsTest {
    private val a = SpatialId("a")
    private val b = SpatialId("b")
    /**
     * a sits at the space origin and b at (200,100); both items are 40 dp squares in every test
     * that uses them.
     */
    private val places = mapOf(a to Offset.Zero, b to Offset(200f, 100f))

    @Test
    fun minimapDrawsDotsAndTheViewportAndJumps() = runComposeUiTest {
        lateinit var state: SpatialCanvasState
        var jumped: Offset? = null
        setContent {
            state = rememberSpatialCanvasState()
            Row {
                SpatialCanvas(state, modifier = Modifier.size(200.dp)) {
                    item(a) { Box(Modifier.size(40.dp)) }
                    item(b) { Box(Modifier.size(40.dp)) }
                }
                SpatialMinimap(
                    state,
                    modifier = Modifier.size(120.dp).testTag("map"),
                    background = Color.White,
                    dotColor = Color.Red,
                    viewportColor = Color.Blue,
                    onJumpTo = { jumped = it },
                )
            }
        }
        // Positions are set after the first composition, once the canvas holds its items.
        runOnIdle { state.setPositions(places) }
        val v = state.viewport
        // Zoomed in so the camera's rectangle lies inside the content: space (50,20) at the top left.
        runOnIdle { v.snapTo(2f, Offset(-100f, -40f)) }
        val image = onNodeWithTag("map").captureToImage().toPixelMap()
        // s is the space-to-minimap scale and t the translation, derived from the content bounds
        // and the captured image's size.
        val (s, t) = minimapTransform(v.contentBounds, Size(image.width.toFloat(), image.height.toFloat()))
        // Maps a space point to the minimap pixel that draws it.
        fun pixel(space: Offset) = (space * s + t).let { image[it.x.toInt(), it.y.toInt()] }
        for (p in places.values) assertEquals(Color.Red, pixel(p), "dot at $p")
        // The camera's left edge is outlined, its inside left clear.
        val left = 50f
        // Vertical middle of the camera rectangle in space: its top at 20 plus half the viewport
        // height converted to space by dividing by the scale.
        val mid = 20f + v.viewportSize.height / v.scale / 2f
        assertTrue(
            (-1..1).any { dx -> pixel(Offset(left + dx / s, mid)).let { it.blue > 0.9f && it.red < 0.6f } },
            "no outline at the camera's left edge",
        )
        // Six pixels inside the edge the background shows, so the camera rectangle is outlined,
        // not filled.
        assertEquals(Color.White, pixel(Offset(left + 6f / s, mid)))
        // A tap hands over the space point under it.
        onNodeWithTag("map").performTouchInput { click(Offset(120f, 60f) * s + t) }
        runOnIdle {
            val jump = jumped!!
            assertTrue((jump - Offset(120f, 60f)).getDistance() < 0.01f, "jumped to $jump")
        }
    }

    @Test
    fun editableLabelCommitsAndCancels() = runComposeUiTest {
        var text by mutableStateOf("Old")
        val commits = mutableListOf<String>()
        setContent {
            Column {
                SpatialEditableLabel(
                    text,
                    onCommit = { commits += it; text = it },
                    modifier = Modifier.testTag("label"),
                )
                // A focusable target used later to draw focus away from the label.
                Box(Modifier.size(10.dp).testTag("elsewhere").focusable())
            }
        }
        val label = onNodeWithTag("label")
        onNodeWithText("Old").assertIsDisplayed()
        // A tap opens the field; typing and Enter commit once.
        label.performClick()
        label.performTextClearance()
        label.performTextInput("New")
        label.performKeyInput { pressKey(Key.Enter) }
        runOnIdle { assertEquals(listOf("New"), commits) }
        onNodeWithText("New").assertIsDisplayed()
        // Escape drops the draft and keeps the text.
        label.performClick()
        label.performTextInput("X")
        label.performKeyInput { pressKey(Key.Escape) }
        runOnIdle { assertEquals(listOf("New"), commits) }
        onNodeWithText("New").assertIsDisplayed()
        // Leaving the field commits its draft, an empty one too.
        label.performClick()
        label.performTextClearance()
        onNodeWithTag("elsewhere").requestFocus()
        // The cleared draft is committed as an empty string, after the earlier "New".
        runOnIdle { assertEquals(listOf("New", ""), commits) }
    }

    @Test
    fun keyboardShortcutsMoveTheCamera() = runComposeUiTest {
        lateinit var state: SpatialCanvasState
        // The config is snapshot state, so the copy later in the test reaches the navigation
        // modifier without recomposing the rest.
        var config by mutableStateOf(SpatialKeyboardConfig(zoomFactor = 2f, panStepPx = 10f))
        val passedOn = mutableListOf<Key>()
        setContent {
            state = rememberSpatialCanvasState()
            Box(
                Modifier
                    .size(200.dp)
                    .testTag("nav")
                    .onKeyEvent { if (it.type == KeyEventType.KeyDown) passedOn += it.key; false }
                    .spatialKeyboardNavigation(state.viewport, config),
            ) {
                SpatialCanvas(state, modifier = Modifier.fillMaxSize()) {
                    item(a) { Box(Modifier.size(40.dp)) }
                    item(b) { Box(Modifier.size(40.dp)) }
                }
            }
        }
        runOnIdle { state.setPositions(places) }
        val v = state.viewport
        val nav = onNodeWithTag("nav").requestFocus()
        nav.performKeyInput { pressKey(Key.Equals) }
        // With zoomFactor 2, Equals doubles the scale from 1 to 2 and Minus halves it back.
        runOnIdle { assertEquals(2f, v.scale) }
        nav.performKeyInput { pressKey(Key.Minus) }
        runOnIdle { assertEquals(1f, v.scale) }
        val before = v.offset
        nav.performKeyInput {
            pressKey(Key.DirectionRight)
            pressKey(Key.DirectionDown)
        }
        // Right and Down each shift the offset by the 10 px pan step in the negative direction.
        runOnIdle { assertEquals(before + Offset(-10f, -10f), v.offset) }
        nav.performKeyInput { pressKey(Key.F) }
        // Framing may animate, so the test waits for idle before checking isFramed.
        waitForIdle()
        assertTrue(v.isFramed)
        // Every key pressed so far was handled, so none reached the outer handler.
        assertEquals(emptyList(), passedOn)
        // A disabled shortcut leaves the camera and passes the key on.
        config = config.copy(panEnabled = false)
        // Read on idle so the framed offset is the settled one.
        val framed = runOnIdle { v.offset }
        nav.performKeyInput { pressKey(Key.DirectionLeft) }
        runOnIdle {
            assertEquals(framed, v.offset)
            assertEquals(listOf(Key.DirectionLeft), passedOn)
        }
    }

    @Test
    fun builtInteractionsFireOnCanvasInput() = runComposeUiTest {
        lateinit var state: SpatialCanvasState
        val tapped = mutableListOf<SpatialId>()
        setContent {
            state = rememberSpatialCanvasState()
            // onItemTap is registered through the builder lambda passed to
            // rememberSpatialCanvasInteractions.
            val interactions = rememberSpatialCanvasInteractions { onItemTap { tapped += it } }
            SpatialCanvas(state, interactions = interactions, modifier = Modifier.size(300.dp)) {
                item(a) { Box(Modifier.size(40.dp)) }
            }
        }
        runOnIdle { state.setPosition(a, Offset(100f, 100f)) }
        // Items carry the test tag SpatialTestTags.item(id), so the click lands on item a.
        onNodeWithTag(SpatialTestTags.item(a)).performTouchInput { click() }
        runOnIdle { assertEquals(listOf(a), tapped) }
    }
}
