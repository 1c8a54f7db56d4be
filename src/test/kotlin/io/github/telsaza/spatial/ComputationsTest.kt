/*
 * Unit tests for the pure helpers: edge sparsifying and group filtering, detail bands, scroll
 * policies and excentric label layout, all run without a composition. sparsify and withinGroups
 * share the six-edge, five-node list built by id and edge, and the other tests build their own
 * inputs. Results are compared as whole lists, so element order is part of what is checked. The
 * assertSame checks pin down the cases where a helper must return its input list itself, not a
 * copy.
 */
package io.github.telsaza.spatial

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerKeyboardModifiers
import androidx.compose.ui.unit.dp
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertSame
import kotlin.test.assertTrue

class ComputationsTest {
    private fun id(s: String) = SpatialId(s)
    /**
     * The edge id is "from-to", so assertions can name edges as strings like "a-b".
     */
    private fun edge(from: String, to: String) = SpatialEdge(id("$from-$to"), id(from), id(to))

    // a, c and d have degree 3, b has 2 and e only 1.
    private val edges = listOf(edge("a", "b"), edge("a", "c"), edge("a", "d"), edge("b", "c"), edge("c", "d"), edge("d", "e"))

    @Test
    fun sparsifyKeepsTheTopScoresThenCoversEveryNode() {
        // LocalDegree scores a-b, a-c, a-d, d-e at 1, c-d at 0.37 and b-c at 0; half (3) are kept
        // by score and d-e is rescued because it alone reaches e.
        val kept = sparsify(edges, SpatialEdgeScore.LocalDegree, 0.5f)
        assertEquals(listOf("a-b", "a-c", "a-d", "d-e"), kept.map { it.id.value })
        // With no budget, coverage alone keeps one edge per uncovered node, strongest (here by id) first.
        assertEquals(listOf("a-b", "a-c", "a-d", "d-e"), sparsify(edges, SpatialEdgeScore.Uniform, 0f).map { it.id.value })
        // Any call to this score throws, so the next line passes only if sparsify scores nothing
        // at all when the fraction is 1.
        val never = SpatialEdgeScore { _, _ -> error("not scored") }
        assertSame(edges, sparsify(edges, never, 1f))
    }

    @Test
    fun withinGroupsKeepsOnlyEdgesInsideOneGroup() {
        // a and b fall in group g, c and d in group h, and e has no group.
        val groups = mapOf("a" to "g", "b" to "g", "c" to "h", "d" to "h")
        val groupOf = { node: SpatialId -> groups[node.value] }
        // e has no group, so d-e stays.
        assertEquals(listOf("a-b", "c-d", "d-e"), edges.withinGroups(groupOf).map { it.id.value })
        // Exempting a keeps a-c and a-d even though they cross groups; b-c still crosses from g to
        // h with neither end exempt, so it is the only edge dropped.
        assertEquals(listOf("a-b", "a-c", "a-d", "c-d", "d-e"), edges.withinGroups(groupOf, exempt = setOf(id("a"))).map { it.id.value })
        val inside = listOf(edge("a", "b"), edge("c", "d"))
        // When no edge is dropped the same list instance comes back.
        assertSame(inside, inside.withinGroups(groupOf))
    }

    @Test
    fun detailBandsPickTheBandForASize() {
        // The thresholds must rise; the band index counts how many thresholds are at or below the
        // size.
        val bands = SpatialDetailBands(listOf(40.dp, 80.dp, 160.dp))
        // Traced: 10 is below all three (0), 40 meets the first (1), 60 still only the first (1),
        // 80 the second (2), 200 all three (3).
        assertEquals(listOf(0, 1, 1, 2, 3), listOf(10.dp, 40.dp, 60.dp, 80.dp, 200.dp).map(bands::indexOf))
        // A falling threshold list is rejected at construction.
        assertFailsWith<IllegalArgumentException> { SpatialDetailBands(listOf(80.dp, 40.dp)) }
    }

    @Test
    fun scrollPoliciesMapDeltaAndModifiersToPanZoomOrNone() {
        val plain = PointerKeyboardModifiers()
        val ctrl = PointerKeyboardModifiers(isCtrlPressed = true)
        val meta = PointerKeyboardModifiers(isMetaPressed = true)
        val shift = PointerKeyboardModifiers(isShiftPressed = true)
        // Deltas of different signs and sizes show that the pan scales the delta by panStepPx and
        // flips its sign.
        val down = Offset(0f, 1f)
        val up = Offset(0f, -2f)
        val sideways = Offset(3f, 0f)
        // Runs one policy on the four deltas in fixed order: down, up, sideways, zero.
        fun SpatialScrollPolicy.all(modifiers: PointerKeyboardModifiers) =
            listOf(down, up, sideways, Offset.Zero).map { resolve(it, modifiers) }
        val none = SpatialScrollAction.None
        fun pan(x: Float, y: Float) = SpatialScrollAction.Pan(Offset(x, y))
        // 0.8 is 1/1.25, the zoom step applied the other way.
        val zoomOut = SpatialScrollAction.Zoom(0.8f)
        val zoomIn = SpatialScrollAction.Zoom(1.25f)

        val panAndZoom = SpatialScrollPolicy.PanAndZoom(panStepPx = 20f, zoomStep = 1.25f)
        // Without modifiers each delta is negated and scaled by 20: (0,1) gives (0,-20), (0,-2)
        // gives (0,40), (3,0) gives (-60,0), and a zero delta does nothing.
        assertEquals(listOf(pan(0f, -20f), pan(0f, 40f), pan(-60f, 0f), none), panAndZoom.all(plain))
        // Ctrl, like Meta on the next line, turns vertical scrolling into zoom: down zooms out, up
        // zooms in, and a purely sideways delta does nothing.
        assertEquals(listOf(zoomOut, zoomIn, none, none), panAndZoom.all(ctrl))
        assertEquals(listOf(zoomOut, zoomIn, none, none), panAndZoom.all(meta))
        // Shift moves a vertical delta onto the x axis, so (0,1) pans (-20,0); a delta that is
        // already sideways pans as without Shift.
        assertEquals(listOf(pan(-20f, 0f), pan(40f, 0f), pan(-60f, 0f), none), panAndZoom.all(shift))

        // This policy zooms on plain scrolling and yields entirely to Ctrl or Meta, which resolve
        // to no action at all.
        val yielding = SpatialScrollPolicy.ZoomYieldingModifier(zoomStep = 1.25f, panStepPx = 20f)
        assertEquals(listOf(zoomOut, zoomIn, none, none), yielding.all(plain))
        assertEquals(listOf(none, none, none, none), yielding.all(ctrl))
        assertEquals(listOf(none, none, none, none), yielding.all(meta))
        assertEquals(listOf(pan(-20f, 0f), pan(40f, 0f), pan(-60f, 0f), none), yielding.all(shift))

        for (modifiers in listOf(plain, ctrl, shift)) {
            // The Zoom policy ignores these modifiers and zooms by a step of 1.1 for vertical
            // deltas only.
            assertEquals(listOf(SpatialScrollAction.Zoom(1f / 1.1f), SpatialScrollAction.Zoom(1.1f), none, none), SpatialScrollPolicy.Zoom.all(modifiers))
        }
        // The default policy equals a PanAndZoom with its default steps.
        assertEquals(SpatialScrollPolicy.PanAndZoom(), SpatialScrollPolicy.default)
    }

    @Test
    fun excentricLabelsStackBesideTheFocusWithoutOverlapInsideTheViewport() {
        val viewport = Rect(0f, 0f, 200f, 200f)
        // The focus sits near the bottom left of a narrow viewport, so labels are clamped into it,
        // the wide l1 reaches under the right column and must be pushed clear of it.
        val focus = Offset(60f, 170f)
        fun candidate(name: String, x: Float, y: Float, width: Float) =
            SpatialLabelCandidate(id(name), focus + Offset(x, y), Size(width, 30f), 1f)
        val candidates = listOf(
            candidate("l1", -20f, 0f, 120f),
            candidate("l2", -30f, 10f, 30f),
            candidate("l3", -10f, -10f, 40f),
            candidate("r1", 20f, -5f, 130f),
            candidate("r2", 30f, -60f, 70f),
            candidate("r3", 5f, 5f, 70f),
            candidate("far", 200f, 0f, 50f),
        )
        // Radius 100 around the focus and at most five labels; r2's anchor lies about 67 from the
        // focus, further than any other in-radius anchor.
        val placed = layoutExcentricLabels(focus, 100f, candidates, viewport, gapPx = 4f, columnOffsetPx = 20f, maxLabels = 5)
        // "far" is out of radius and r2, the furthest in radius, is over the cap.
        assertEquals(setOf("l1", "l2", "l3", "r1", "r3"), placed.map { it.id.value }.toSet())
        // Each box is the label's size placed at its computed top-left.
        val boxes = placed.map { Rect(it.labelTopLeft, it.size) }
        for (box in boxes) {
            assertTrue(box.left >= viewport.left && box.right <= viewport.right && box.top >= viewport.top && box.bottom <= viewport.bottom, "$box inside")
        }
        // Pairwise check over every two placed boxes.
        for (i in boxes.indices) for (j in i + 1 until boxes.size) assertTrue(!boxes[i].overlaps(boxes[j]), "${boxes[i]} / ${boxes[j]}")
        // Anchors left of the focus form the left column, the others the right.
        val (left, right) = placed.partition { it.anchor.x < focus.x }
        // Left labels end 20 px left of the focus unless clamped: l2 (width 30) sits at 60-20-30 =
        // 10, while l1 (120) would start at -80 and is clamped to 0.
        for (label in left) assertEquals(maxOf(viewport.left, focus.x - 20f - label.size.width), label.labelTopLeft.x)
        // Right labels start 20 px right of the focus unless clamped: r3 (70) sits at 80, while r1
        // (130) is pulled to 200-130 = 70, so l1 at 0..120 shares x range with r1 and only
        // vertical stacking keeps them apart.
        for (label in right) assertEquals(minOf(focus.x + 20f, viewport.right - label.size.width), label.labelTopLeft.x)
        // Each column runs top to bottom in its anchors' order.
        assertEquals(listOf("l3", "l1", "l2"), left.sortedBy { it.labelTopLeft.y }.map { it.id.value })
        assertEquals(listOf("r1", "r3"), right.sortedBy { it.labelTopLeft.y }.map { it.id.value })
    }
}
