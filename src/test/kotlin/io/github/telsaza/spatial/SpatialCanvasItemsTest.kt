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
        runOnIdle { state.setPosition(a, Offset(60f, 60f)) }
        onNodeWithTag(SpatialTestTags.item(a)).assertIsDisplayed()
        onNodeWithTag(SpatialTestTags.item(b)).assertIsDisplayed()
        // b had no position: the placement policy gave it one.
        assertTrue(b in state.positions)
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
