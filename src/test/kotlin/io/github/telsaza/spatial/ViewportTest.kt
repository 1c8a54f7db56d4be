/*
 * Tests for SpatialViewportState: direct camera maths, animated flights, bounds policies, saving
 * and restoring, and refitting after a resize. Pure tests create a viewport, give it a size with
 * onViewportSizeChanged and call it directly. Composed tests go through canvas, which lays out one
 * canvas per camera spec and returns lambdas for the current states and coroutine scope, and fly,
 * which launches a suspend call on that scope and waits until it finishes. near compares offsets
 * within a tolerance, because zooming about a point leaves floating-point error.
 */
package io.github.telsaza.spatial

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.LocalSaveableStateRegistry
import androidx.compose.runtime.saveable.SaveableStateRegistry
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.MouseButton
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotSame
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class ViewportTest {
    private val a = SpatialId("a")
    private val b = SpatialId("b")
    private val places = mapOf(a to Offset.Zero, b to Offset(200f, 100f))

    private fun near(expected: Offset, actual: Offset, tolerance: Float = 0.5f) =
        assertTrue((expected - actual).getDistance() <= tolerance, "expected $expected, was $actual")

    /** Composes one canvas per camera, side by side, each with items a and b, 40 dp square, at [places]. */
    private fun ComposeUiTest.canvas(
        vararg cameras: SpatialCameraSpec = arrayOf(SpatialCameraSpec()),
        size: () -> Dp = { 300.dp },
        generation: () -> Int = { 0 },
    ): Pair<() -> List<SpatialCanvasState>, () -> CoroutineScope> {
        // Filled during composition; read only through the returned lambda, so callers see states
        // that exist after composition.
        val states = arrayOfNulls<SpatialCanvasState>(cameras.size)
        var scope: CoroutineScope? = null
        setContent {
            scope = rememberCoroutineScope()
            // Changing generation discards the keyed content, so every canvas state is created
            // afresh.
            key(generation()) {
                Row {
                    cameras.forEachIndexed { i, camera ->
                        val state = rememberSpatialCanvasState(rememberSpatialViewportState(camera = camera))
                        states[i] = state
                        SpatialCanvas(state, modifier = Modifier.size(size()).testTag("canvas$i")) {
                            item(a) { Box(Modifier.size(40.dp)) }
                            item(b) { Box(Modifier.size(40.dp)) }
                        }
                    }
                }
            }
        }
        // Positions are set after the states exist; waitForIdle then lets the items be measured.
        runOnIdle { states.forEach { it!!.setPositions(places) } }
        waitForIdle()
        // Lambdas, not values, because a generation change replaces the states and the scope
        // lookups must see the new ones.
        return { states.map { it!! } } to { scope!! }
    }

    /** Runs [block] on the composition's frame clock and waits until it has finished. */
    private fun ComposeUiTest.fly(scope: CoroutineScope, block: suspend () -> Unit) {
        // Launched on the composition's scope so animations run on its frame clock; if waitForIdle
        // returns before the job ends, the assertion fails the test.
        val job = runOnIdle { scope.launch { block() } }
        waitForIdle()
        assertTrue(job.isCompleted, "the flight did not finish")
    }

    @Test
    fun panZoomAndGestureMoveTheCamera() {
        // Scale is kept within 0.5 to 2.
        val v = SpatialViewportState(minScale = 0.5f, maxScale = 2f)
        v.onViewportSizeChanged(IntSize(400, 300))
        // At scale 1 a pan adds straight to the offset.
        v.panBy(Offset(10f, -5f))
        assertEquals(Offset(10f, -5f), v.offset)
        // The space point under the focus stays under it.
        val focus = Offset(100f, 120f)
        val under = v.screenToSpace(focus)
        v.zoomBy(1.5f, focus)
        assertEquals(1.5f, v.scale)
        near(focus, v.spaceToScreen(under))
        // Clamped to maxScale, still about the focus.
        v.zoomBy(10f, focus)
        assertEquals(2f, v.scale)
        near(focus, v.spaceToScreen(under))
        // A gesture zooms about its centroid, then pans.
        val centroid = Offset(50f, 60f)
        val atCentroid = v.screenToSpace(centroid)
        // Scale 2 times 0.5 gives 1; the space point under the centroid then moves with the pan,
        // ending at centroid + (3,4).
        v.applyGesture(pan = Offset(3f, 4f), zoom = 0.5f, centroidScreen = centroid)
        assertEquals(1f, v.scale)
        near(centroid + Offset(3f, 4f), v.spaceToScreen(atCentroid))
        // snapTo writes the camera as given, only the scale clamped.
        v.snapTo(0.1f, Offset(7f, 8f))
        assertEquals(0.5f, v.scale)
        assertEquals(Offset(7f, 8f), v.offset)
        val p = Offset(-31f, 77f)
        // screenToSpace and spaceToScreen invert each other both ways.
        near(p, v.screenToSpace(v.spaceToScreen(p)), 0.01f)
        near(p, v.spaceToScreen(v.screenToSpace(p)), 0.01f)
    }

    @Test
    fun flightsLandOnTheirTargets() = runComposeUiTest {
        val (state, scope) = canvas()
        val v = state().first().viewport
        // animateTo brings the space point to the visible centre at the target scale.
        fly(scope()) { v.animateTo(Offset(100f, 50f), targetScale = 2f) }
        assertEquals(2f, v.scale)
        near(v.visibleCenter(), v.spaceToScreen(Offset(100f, 50f)))

        val rect = Rect(0f, 0f, 400f, 100f)
        fly(scope()) { v.animateToRect(rect, paddingPx = 0f) }
        val visible = v.visibleRect()
        // With no padding the rectangle is fitted by its tighter side: the smaller of visible
        // width / 400 and visible height / 100.
        assertEquals(minOf(visible.width / 400f, visible.height / 100f), v.scale, 0.001f)
        near(visible.center, v.spaceToScreen(rect.center))
        assertTrue(v.isFramed)

        val focus = Offset(30f, 40f)
        val under = v.screenToSpace(focus)
        val before = v.scale
        fly(scope()) { v.animateZoomBy(2f, focus) }
        // animateZoomBy multiplies the current scale and keeps the point under the focus in place.
        assertEquals(before * 2f, v.scale, 0.001f)
        near(focus, v.spaceToScreen(under))

        // The content bounds are the union of the items' bounds.
        val content = runOnIdle { v.contentBounds }
        assertEquals(state().first().itemBounds(a)!!.topLeft, content.topLeft)
        assertEquals(state().first().itemBounds(b)!!.bottomRight, content.bottomRight)
        // Padding of 10 on each side removes 20 from each dimension in the expected scale.
        fly(scope()) { v.fitToContent(paddingPx = 10f) }
        assertEquals(
            minOf((visible.width - 20f) / content.width, (visible.height - 20f) / content.height),
            v.scale,
            0.001f,
        )
        near(visible.center, v.spaceToScreen(content.center))
    }

    @Test
    fun boundsPoliciesClampOrRubberBandAndSettle() = runComposeUiTest {
        // Canvas 0 rubber-bands with resistance 0.5 and no fling; canvas 1 clamps to the content.
        val (states, _) = canvas(
            SpatialCameraSpec(
                boundsPolicy = SpatialBoundsPolicy.RubberBand(paddingPx = 0f, resistance = 0.5f),
                fling = SpatialFlingSpec.None,
            ),
            SpatialCameraSpec(boundsPolicy = SpatialBoundsPolicy.ClampToContent(paddingPx = 0f)),
        )
        val (v, clamped) = states().map { it.viewport }
        val content = runOnIdle { v.contentBounds }
        // With padding 0 the offset may go up to where the content's left edge meets the right side.
        val upper = v.viewportSize.width - content.left
        // A middle drag on empty canvas past the bound is damped beyond it.
        onNodeWithTag("canvas0").performMouseInput {
            // Pressing low in the canvas picks empty space, not an item.
            moveTo(Offset(v.viewportSize.width * 0.5f, v.viewportSize.height * 0.9f))
            press(MouseButton.Tertiary)
            // A middle-button drag of upper + 100 px.
            moveBy(Offset(upper + 100f, 0f))
        }
        // The 100 px past the bound count half at resistance 0.5, so the offset ends at upper +
        // 50.
        runOnIdle { assertEquals(upper + 50f, v.offset.x, 0.5f) }
        onNodeWithTag("canvas0").performMouseInput { release(MouseButton.Tertiary) }
        waitForIdle()
        // Released, it settles back onto the bound.
        assertEquals(upper, v.offset.x, 0.5f)

        // ClampToContent stops a pan at the bound outright.
        runOnIdle { clamped.panBy(Offset(-10_000f, 0f)) }
        // The clamp floor is -content.right, where the content's right edge meets the viewport's
        // left side.
        assertEquals(-content.right, clamped.offset.x, 0.5f)
    }

    @Test
    fun rememberedViewportSurvivesRecreation() = runComposeUiTest {
        // The saved state is carried over by hand, as a host does when it recreates the content.
        var shown by mutableStateOf(true)
        var saved: Map<String, List<Any?>>? = null
        lateinit var registry: SaveableStateRegistry
        var v: SpatialViewportState? = null
        setContent {
            if (shown) {
                // The registry starts from the saved map, null on the first pass, and accepts
                // every value as saveable.
                registry = remember { SaveableStateRegistry(saved) { true } }
                CompositionLocalProvider(LocalSaveableStateRegistry provides registry) {
                    v = rememberSpatialViewportState(maxScale = 4f)
                }
            }
        }
        val first = v!!
        runOnIdle {
            first.snapTo(3.5f, Offset(12f, -7f))
            // Saved before the content is removed, so the map holds the camera snapped a line
            // earlier.
            saved = registry.performSave()
            shown = false
        }
        // Showing again remembers a new registry seeded with the saved map, so
        // rememberSpatialViewportState restores from it.
        runOnIdle { shown = true }
        runOnIdle {
            assertNotSame(first, v)
            assertEquals(3.5f, v!!.scale)
            assertEquals(Offset(12f, -7f), v!!.offset)
            // maxScale is restored along with the camera, since the snapped 3.5 needs a limit of
            // at least 4 to survive.
            assertEquals(4f, v!!.maxScale)
        }
    }

    @Test
    fun snapshotRestoresTheCameraOnAFreshViewport() {
        val old = SpatialViewportState()
        old.onViewportSizeChanged(IntSize(400, 300))
        old.snapTo(2f, Offset(-50f, 30f))
        val snap = old.snapshot()
        val fresh = SpatialViewportState()
        fresh.onViewportSizeChanged(IntSize(400, 300))
        // At the same size restoring reproduces the exact scale and offset.
        fresh.restoreAtCurrentSize(snap)
        assertEquals(old.scale, fresh.scale)
        assertEquals(old.offset, fresh.offset)
        // At another size, the space point that was centered stays centered.
        val wide = SpatialViewportState()
        wide.onViewportSizeChanged(IntSize(800, 300))
        wide.restoreAtCurrentSize(snap)
        assertEquals(2f, wide.scale)
        // At 800 wide the offset is recomputed so that the snapshot's centre, non-null here, still
        // lies under the visible centre.
        near(snap.center!!, wide.screenToSpace(wide.visibleCenter()), 0.01f)
    }

    @Test
    fun framedCameraIsRefitAfterASizeChange() = runComposeUiTest {
        var size by mutableStateOf(300.dp)
        var generation by mutableStateOf(0)
        val (state, scope) = canvas(size = { size }, generation = { generation })
        val v = state().first().viewport
        val seen = mutableListOf<SpatialCameraSnapshot>()
        // Collects every camera the viewport emits for the rest of the test.
        runOnIdle { scope().launch { v.changes().collect { seen += it } } }
        fly(scope()) { v.fitToContent() }
        assertTrue(v.showsAnyContent())
        val snap = v.snapshot()
        assertTrue(snap.framed)
        // changes() emitted the new camera.
        assertEquals(snap, seen.last())
        // A 5000 px pan leaves no content in view.
        runOnIdle { v.panBy(Offset(-5_000f, 0f)) }
        assertFalse(v.showsAnyContent())
        waitForIdle()
        // changes() also emits cameras set by a direct pan, once the frame has run.
        assertEquals(v.offset, seen.last().offset)

        // A fresh viewport at another size, restored from the framed snapshot, frames the content.
        runOnIdle {
            size = 200.dp
            // A new size and generation recreate the canvas and its viewport.
            generation = 1
        }
        // The recreated state starts without positions, so they are set again.
        runOnIdle { state().first().setPositions(places) }
        val fresh = state().first().viewport
        assertNotSame(v, fresh)
        runOnIdle { fresh.restoreAtCurrentSize(snap) }
        val content = fresh.contentBounds
        val visible = fresh.visibleRect()
        assertTrue(fresh.isFramed)
        // The framed snapshot makes the fresh viewport refit the content, 96 px less in each
        // dimension, as the default fitToContent() did.
        assertEquals(
            minOf((visible.width - 96f) / content.width, (visible.height - 96f) / content.height),
            fresh.scale,
            0.001f,
        )
        near(visible.center, fresh.spaceToScreen(content.center))
    }
}
