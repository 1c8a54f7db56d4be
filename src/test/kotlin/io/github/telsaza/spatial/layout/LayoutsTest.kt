/*
 * Checks the layout package against one shared fixture. The fixture has five differently sized
 * nodes in groups x and y, with e pinned far away, and four edges. Every layout must place all
 * nodes, leave the pin exactly where it is, keep the unpinned nodes apart, and give the same
 * result from its blocking and suspending entry points. Region-aware layouts must also keep each
 * group inside its own region, with no two regions overlapping. Further tests cover positions
 * surviving when nodes are added, and the helpers ringPack, clusterRadius, relaxOverlaps and
 * overlappingPairs.
 */
package io.github.telsaza.spatial.layout

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import io.github.telsaza.spatial.SpatialId
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame
import kotlin.test.assertTrue

class LayoutsTest {
    private fun id(s: String) = SpatialId(s)

    /**
     * Sizes differ on purpose. In group x, a has a higher order than b, the reverse of id order.
     * Node c has no order.
     */
    private val nodes = listOf(
        LayoutNode(id("a"), Size(120f, 80f), group = "x", order = 2f),
        LayoutNode(id("b"), Size(60f, 40f), group = "x", order = 1f),
        LayoutNode(id("c"), Size(100f, 100f), group = "y"),
        LayoutNode(id("d"), Size(80f, 60f), group = "y", order = 0f),
        LayoutNode(id("e"), Size(40f, 40f), pinned = true, group = "y"),
    )
    private val edges = listOf(
        LayoutEdge(id("a"), id("b")),
        LayoutEdge(id("a"), id("c")),
        LayoutEdge(id("c"), id("d")),
        LayoutEdge(id("d"), id("e")),
    )
    /**
     * The pin sits far from the rest, so a layout that moved e would fail the pin assertion.
     */
    private val pin = mapOf(id("e") to Offset(900f, -300f))
    /**
     * The overlap check in the first test covers only these unpinned nodes. The pinned node e is
     * left out.
     */
    private val free = nodes.filterNot { it.pinned }

    /**
     * Positions are centres. For example, node a (120 by 80) at (0, 0) gives a rect from (-60,
     * -40) to (60, 40).
     */
    private fun rectOf(node: LayoutNode, at: Offset) = Rect(at - Offset(node.size.width / 2f, node.size.height / 2f), node.size)

    private fun assertDisjoint(regions: Collection<Rect>) {
        val list = regions.toList()
        // Each unordered pair is checked once, because j starts after i.
        for (i in list.indices) for (j in i + 1 until list.size) {
            assertTrue(!list[i].overlaps(list[j]), "regions ${list[i]} and ${list[j]} overlap")
        }
    }

    @Test
    fun everyLayoutPlacesTheGraphKeepsThePinAndSeparatesTheNodes() {
        val layouts = listOf(
            ForceDirectedLayout(), GridLayout(), RadialLayout(), TreeLayout(), LinearOrderLayout(),
            RegionLayout(), ContainmentLayout(), IncrementalLayout(TreeLayout()), SeparatingLayout(GridLayout(gap = 0f)),
        )
        for (layout in layouts) {
            val name = layout::class.simpleName
            val out = layout.layout(nodes, edges, pin)
            assertEquals(nodes.map { it.id }.toSet(), out.keys, "$name places every node")
            assertEquals(pin.getValue(id("e")), out[id("e")], "$name keeps the pin")
            assertEquals(emptyList(), overlappingPairs(free, out), "$name overlaps")
            // The suspending compute must return exactly the map that layout returns.
            assertEquals(out, runBlocking { layout.compute(nodes, edges, pin) }, "$name compute")
            if (layout is SpatialRegionLayout) {
                assertEquals(layout.arrange(nodes, edges, pin), runBlocking { layout.computeArrangement(nodes, edges, pin) })
            }
        }
        // The separating layouts keep their clearance, not just disjoint boxes.
        assertEquals(emptyList(), overlappingPairs(nodes, ForceDirectedLayout(separation = 24f).layout(nodes, edges, pin), 24f))
        assertEquals(emptyList(), overlappingPairs(nodes, SeparatingLayout(GridLayout(gap = 0f), 24f).layout(nodes, edges, pin), 24f))
    }

    @Test
    fun regionLayoutsKeepEachGroupInsideItsOwnRegion() {
        for (layout in listOf(RegionLayout(), ContainmentLayout(), LinearOrderLayout())) {
            val arrangement = layout.arrange(nodes, edges)
            for (node in nodes) {
                val region = arrangement.regions.getValue(node.group.orEmpty())
                val box = rectOf(node, arrangement.positions.getValue(node.id))
                // Rect.contains treats the right and bottom edges as outside. The bottom-right
                // corner is therefore pulled in by 0.01 before testing.
                assertTrue(region.contains(box.topLeft) && region.contains(box.bottomRight - Offset(0.01f, 0.01f)), "${node.id} in $region")
            }
            assertDisjoint(arrangement.regions.values)
        }
    }

    @Test
    fun seededNodesKeepTheirPositionsWhenNodesAreAdded() {
        // f opens a new group z, and g joins the existing group x.
        val added = nodes + LayoutNode(id("f"), Size(50f, 50f), group = "z") + LayoutNode(id("g"), Size(50f, 50f), group = "x")
        val addedEdges = edges + LayoutEdge(id("f"), id("a")) + LayoutEdge(id("g"), id("b"))

        val incremental = IncrementalLayout(ForceDirectedLayout())
        val before = incremental.layout(nodes, edges)
        // The earlier result is passed in as the seed positions.
        val after = incremental.layout(added, addedEdges, before)
        for ((node, at) in before) assertEquals(at, after[node])
        // Only pairs involving at least one new node must be clear. Pairs of old nodes are not
        // checked.
        assertEquals(emptyList(), overlappingPairs(added, after).filter { (p, q) -> p !in before || q !in before })

        // Region y has all its members seeded, so it stays; the new region z keeps clear of the others.
        val first = RegionLayout().arrange(nodes, edges, pin)
        val second = RegionLayout().arrange(added, addedEdges, first.positions)
        for (node in nodes) assertEquals(first.positions[node.id], second.positions[node.id])
        assertEquals(first.regions["y"], second.regions["y"])
        assertDisjoint(second.regions.values)
    }

    @Test
    fun ringPackFitsItsClusterRadiusWithoutOverlap() {
        // Zero-padded ids sort in numeric order. Sizes vary: m01 is 34 by 35 and m12 is 78 by 20.
        // The list is reversed, so the centre is chosen by id, not by input order.
        val members = (1..12).map { LayoutNode(id("m%02d".format(it)), Size(30f + it * 4f, 20f + (it % 3) * 15f)) }
        val center = Offset(40f, -20f)
        val packed = ringPack(members.reversed(), center, 30f)
        assertEquals(center, packed[id("m01")], "the first member by id sits at the centre")
        assertEquals(emptyList(), overlappingPairs(members, packed))
        // The reach is each member's centre distance plus its half extent, taking the largest. It
        // must equal clusterRadius within 0.01.
        val reach = members.maxOf { (packed.getValue(it.id) - center).getDistance() + halfExtent(it) }
        assertEquals(clusterRadius(members, 30f), reach, 0.01f)
        // Empty input gives an empty map and a zero radius.
        assertEquals(emptyMap(), ringPack(emptyList(), center, 30f))
        assertEquals(0f, clusterRadius(emptyList(), 30f))
    }

    @Test
    fun relaxOverlapsClearsByPaddingAroundPinsAndOverlappingPairsSeesIt() {
        // Every node starts on the same point, the worst case for relaxing overlaps.
        val stacked = nodes.associate { it.id to Offset(10f, 10f) }
        val relaxed = relaxOverlaps(nodes, stacked, 12f, 96)
        assertEquals(Offset(10f, 10f), relaxed[id("e")], "the pinned node stays")
        assertEquals(emptyList(), overlappingPairs(nodes, relaxed, 12f))
        assertTrue(stacked.values.all { it == Offset(10f, 10f) }, "the caller's map is untouched")
        // With a single node there is nothing to separate, so the same map instance is returned.
        assertSame(stacked, relaxOverlaps(nodes.take(1), stacked, 12f, 96))

        // Two 40-wide boxes 50 apart: clear with padding 10, overlapping with padding 12.
        val two = listOf(LayoutNode(id("p"), Size(40f, 40f)), LayoutNode(id("q"), Size(40f, 40f)), LayoutNode(id("r")))
        val apart = mapOf(id("p") to Offset.Zero, id("q") to Offset(50f, 0f))
        assertEquals(emptyList(), overlappingPairs(two, apart, 10f))
        // The reported pair is ordered p then q. Node r has no position in the map and does not
        // appear in the result.
        assertEquals(listOf(id("p") to id("q")), overlappingPairs(two, apart, 12f))
    }
}
