/*
 * Assigns tree positions: edges are filtered into a child adjacency map, and a breadth-first pass
 * from every root gives each node a depth rank. Each rank becomes one row laid out left to right.
 * Rows stack downward, each as tall as its tallest unpinned node, and the result goes through
 * respectPins with the seed positions.
 */
package io.github.telsaza.spatial.layout

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import io.github.telsaza.spatial.SpatialId

/**
 * Hierarchical top-down layout for **parent-to-child trees**.
 *
 * Reads the edge direction as `from → to` (parent → child). Roots are nodes
 * with no incoming edge; if there is no detectable root (e.g. a cycle covers
 * everything), [layout] falls back to the first input node as a single root.
 *
 * Nodes at the same rank are centered horizontally around x = 0; ranks descend
 * along Y. Disconnected subtrees each get their own root and share the same
 * rows. Anchored nodes are skipped and keep their pinned positions.
 */
class TreeLayout(
    private val horizontalGap: Float = 60f,
    private val verticalGap: Float = 120f,
) : SpatialLayout {

    override fun layout(
        nodes: List<LayoutNode>,
        edges: List<LayoutEdge>,
        seedPositions: Map<SpatialId, Offset>,
    ): Map<SpatialId, Offset> {
        if (nodes.isEmpty()) return emptyMap()
        val ids = nodes.map { it.id }.toSet()

        val children = mutableMapOf<SpatialId, MutableList<SpatialId>>()
        val hasParent = mutableSetOf<SpatialId>()
        for (edge in edges) {
            // Edges that touch unknown ids, and self-loops, are dropped, so they neither create
            // children nor stop a node from being a root.
            if (edge.from !in ids || edge.to !in ids) continue
            if (edge.from == edge.to) continue
            children.getOrPut(edge.from) { mutableListOf() }.add(edge.to)
            hasParent += edge.to
        }

        val roots = nodes.asSequence()
            .map { it.id }
            .filter { it !in hasParent }
            .toList()
            .ifEmpty { listOf(nodes.first().id) }

        // Multi-source BFS from all roots; nodes not reached get rank 0.
        val rank = HashMap<SpatialId, Int>()
        val queue = ArrayDeque<SpatialId>()
        for (root in roots) {
            rank[root] = 0
            queue.add(root)
        }
        while (queue.isNotEmpty()) {
            val current = queue.removeFirst()
            val nextRank = rank.getValue(current) + 1
            for (child in children[current].orEmpty()) {
                // The first visit fixes a node's rank, so with several parents or duplicate edges
                // a node takes its shallowest depth, and cycles stop expanding.
                if (child !in rank) {
                    rank[child] = nextRank
                    queue.add(child)
                }
            }
        }
        // Nodes reachable only through a cycle with no root get rank 0 and share the top row.
        for (node in nodes) {
            if (node.id !in rank) rank[node.id] = 0
        }

        val pinned = anchoredIds(nodes, seedPositions)
        val sizeById = nodes.associate { it.id to it.size }
        val nodesByRank = rank.entries.groupBy({ it.value }, { it.key })

        val output = HashMap<SpatialId, Offset>(nodes.size)
        var rankY = 0f
        for (r in nodesByRank.keys.sorted()) {
            val rankNodes = nodesByRank.getValue(r)
                .sortedBy { it.value } // stable side-to-side ordering
                .filter { it !in pinned }
            // A rank whose nodes are all pinned adds no row height and no gap.
            if (rankNodes.isEmpty()) continue
            val maxHeight = rankNodes.maxOf { sizeById.getValue(it).height }
            // Each width gets one gap and the trailing gap is subtracted; widths 100 and 40 with
            // gap 60 give 200, so the centers land at -50 and 80.
            val totalWidth = rankNodes.sumOf { (sizeById.getValue(it).width + horizontalGap).toDouble() }
                .toFloat() - horizontalGap
            var cursorX = -totalWidth / 2f
            for (id in rankNodes) {
                val size = sizeById.getValue(id)
                // Offsets are node centers, vertically centered within the row's band.
                output[id] = Offset(cursorX + size.width / 2f, rankY + maxHeight / 2f)
                cursorX += size.width + horizontalGap
            }
            rankY += maxHeight + verticalGap
        }

        return respectPins(nodes, seedPositions, output)
    }
}
