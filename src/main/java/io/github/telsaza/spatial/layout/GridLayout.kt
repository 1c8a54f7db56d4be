/*
 * Places every node not returned by anchoredIds on a row-major grid of equal cells, then hands the
 * grid positions and seeds to respectPins, whose map is returned.
 */
package io.github.telsaza.spatial.layout

import androidx.compose.ui.geometry.Offset
import io.github.telsaza.spatial.SpatialId
import kotlin.math.ceil
import kotlin.math.sqrt

/**
 * Lays nodes out on a uniform grid, ordered by [LayoutNode.order] (then id).
 *
 * Every cell is sized by the largest node plus [gap] on each axis, so cards never
 * overlap. [columns] pins the column count; when null a square-ish grid is chosen.
 */
class GridLayout(
    /** Gap between cells. */
    private val gap: Float = 48f,
    /** Fixed column count, or null to auto-select a near-square grid. */
    private val columns: Int? = null,
) : SpatialLayout {

    override fun layout(
        nodes: List<LayoutNode>,
        edges: List<LayoutEdge>,
        seedPositions: Map<SpatialId, Offset>,
    ): Map<SpatialId, Offset> {
        if (nodes.isEmpty()) return emptyMap()
        val anchored = anchoredIds(nodes, seedPositions)

        // Nodes without an order get Float.MAX_VALUE, so they sort after ordered ones; equal
        // orders fall back to id.
        val ordered = nodes.filter { it.id !in anchored }
            .sortedWith(compareBy({ it.order ?: Float.MAX_VALUE }, { it.id.value }))
        if (ordered.isEmpty()) return respectPins(nodes, seedPositions, HashMap())

        // When columns is null, five nodes give ceil(sqrt(5)) = 3 columns.
        val cols = columns ?: ceil(sqrt(ordered.size.toFloat())).toInt().coerceAtLeast(1)
        val cellW = ordered.maxOf { it.size.width } + gap
        val cellH = ordered.maxOf { it.size.height } + gap

        val out = HashMap<SpatialId, Offset>(nodes.size)
        ordered.forEachIndexed { i, node ->
            val col = i % cols
            // Each cell is the largest node plus gap, e.g. 120 + 48 = 168 wide; with 3 columns,
            // index 4 lands at column 1, row 1, so x is 168.
            val row = i / cols
            out[node.id] = Offset(col * cellW, row * cellH)
        }
        return respectPins(nodes, seedPositions, out)
    }
}
