/*
 * Compose UI tests for how SpatialCanvas places, measures and composes its items and how it treats
 * repeated ids. The first test builds the canvas state directly, seeds positions before
 * composition, then checks what the canvas does to the state once items are measured. The second
 * expects composing the same id twice to throw, with the error carried out of runComposeUiTest.
 */
package io.github.telsaza.spatial

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import kotlin.test.Test
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class SpatialCanvasItemsTest {
    private val a = SpatialId("a")
    private val b = SpatialId("b")
    private val c = SpatialId("c")

    @Test
    fun itemsShowAtTheirPositions() = runComposeUiTest {
        // Built directly, not remembered, so positions can be set before setContent runs.
        val state = SpatialCanvasState(SpatialViewportState(), SpatialSelectionState())
        state.setPositions(mapOf(a to Offset(60f, 60f), b to Offset(200f, 100f)))
        setContent {
            SpatialCanvas(state, modifier = Modifier.size(400.dp)) {
                item(a) { BasicText("A", Modifier.size(40.dp)) }
                item(b) { BasicText("B", Modifier.size(40.dp)) }
                // c has no entry in the positions map.
                item(c) { BasicText("C", Modifier.size(40.dp)) }
            }
        }
        onNodeWithTag(SpatialTestTags.item(a)).assertIsDisplayed()
        onNodeWithTag(SpatialTestTags.item(b)).assertIsDisplayed()
        runOnIdle {
            // c had no position: the placement policy gave it one.
            assertTrue(c in state.positions)
            // Once measured, the items give the content bounds.
            val half = with(density) { 20.dp.toPx() }
            val bounds = state.viewport.contentBounds
            // Compose's Rect.contains excludes the right and bottom edges, so 1 px is taken off
            // b's far corner to test a point just inside.
            assertTrue(bounds.contains(Offset(60f - half, 60f - half)) && bounds.contains(Offset(200f + half - 1f, 100f + half - 1f)))
        }
        // An item out of view is not composed.
        runOnIdle { state.setPositions(mapOf(b to Offset(5000f, 5000f))) }
        onNodeWithTag(SpatialTestTags.item(b)).assertDoesNotExist()
    }

    @Test
    fun repeatedIdFails() {
        // Composing two items with one id fails with IllegalArgumentException that escapes
        // runComposeUiTest.
        val error = assertFailsWith<IllegalArgumentException> {
            runComposeUiTest {
                setContent {
                    SpatialCanvas(rememberSpatialCanvasState()) {
                        item(a) { BasicText("A") }
                        item(a) { BasicText("A again") }
                    }
                }
            }
        }
        // The message names the repeated id in its printed form.
        assertTrue("Duplicate SpatialId(\"a\")" in error.message.orEmpty())
    }
}
