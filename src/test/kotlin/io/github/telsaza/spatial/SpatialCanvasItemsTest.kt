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

    @Test
    fun itemsShowAtTheirPositions() = runComposeUiTest {
        lateinit var state: SpatialCanvasState
        setContent {
            state = rememberSpatialCanvasState()
            SpatialCanvas(state, modifier = Modifier.size(400.dp)) {
                item(a) { BasicText("A", Modifier.size(40.dp)) }
                item(b) { BasicText("B", Modifier.size(40.dp)) }
            }
        }
        // Neither had a position: the placement policy gave them one.
        runOnIdle { assertTrue(a in state.positions && b in state.positions) }
        runOnIdle {
            state.setPosition(a, Offset(60f, 60f))
            state.setPosition(b, Offset(200f, 100f))
        }
        onNodeWithTag(SpatialTestTags.item(a)).assertIsDisplayed()
        onNodeWithTag(SpatialTestTags.item(b)).assertIsDisplayed()
        // An item out of view is not composed.
        runOnIdle { state.setPosition(b, Offset(5000f, 5000f)) }
        onNodeWithTag(SpatialTestTags.item(b)).assertDoesNotExist()
    }

    @Test
    fun repeatedIdFails() {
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
        assertTrue("Duplicate SpatialId(\"a\")" in error.message.orEmpty())
    }
}
