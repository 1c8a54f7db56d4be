/*
 * Computes routing data for edges from plain inputs: orthogonal polylines for one edge, plus
 * per-link maps for detour bundling, group gateway points and lane indices. Each public function
 * reads only its arguments and returns a new list or map, so calls can run in any order. The
 * map-producing functions key their results by Link.id and walk their inputs in SpatialId.value
 * order, which makes the output identical for identical input. The private helpers dedupe and
 * length support the routing and bundling code.
 */
package io.github.telsaza.spatial.geometry

import androidx.compose.ui.geometry.Offset
import io.github.telsaza.spatial.SpatialId

/**
 * Pure edge-routing primitives: orthogonal routing, parallel-edge bundling,
 * gateway points and stepped lanes, computed from plain snapshots (link ids
 * plus positions), with no state objects and no composition dependencies.
 *
 * All functions are stateless and deterministic. Ties break by the canonical
 * ordering of [SpatialId.value] so a layout produces the same routes on every
 * frame.
 */
object SpatialEdgeRouting {

    // ----- Orthogonal (Manhattan) routing --------------------------------

    /**
     * Orthogonal route from [start] to [end]:
     *
     *   start ─ stub ─ elbow ─ elbow ─ stub ─ end
     *
     * [startOutward] / [endOutward] are the directions (see [outwardAxis]) in
     * which a stub of [stubLength] leaves each endpoint; a zero direction or a
     * zero stub length means no stub on that side.
     *
     * The elbow is chosen from the vector between the two stub ends:
     * - dominant horizontal → a vertical leg at the mid x.
     * - otherwise           → a horizontal leg at the mid y.
     *
     * [laneOffset] is added to that mid coordinate so parallel edges get
     * distinct legs. Consecutive duplicate points are removed.
     */
    fun orthogonalRoute(
        start: Offset,
        startOutward: Offset,
        end: Offset,
        endOutward: Offset,
        stubLength: Float,
        laneOffset: Float,
    ): List<Offset> {
        // A negative stub length is clamped to zero and so means no stub, never a stub pointing
        // back into the node.
        val stub = stubLength.coerceAtLeast(0f)
        // The direction is multiplied by the stub length, so a non-unit outward vector also scales
        // the stub's length.
        val outStart = if (startOutward != Offset.Zero && stub != 0f) {
            start + startOutward * stub
        } else {
            start
        }
        val inEnd = if (endOutward != Offset.Zero && stub != 0f) {
            end + endOutward * stub
        } else {
            end
        }
        val dx = inEnd.x - outStart.x
        val dy = inEnd.y - outStart.y
        // A tie between |dx| and |dy| takes the vertical-leg branch. For example, with outStart
        // (0,0), inEnd (100,40) and laneOffset 10, jointX is 60 and the elbows are (60,0) and
        // (60,40).
        val mid = if (kotlin.math.abs(dx) >= kotlin.math.abs(dy)) {
            val jointX = ((outStart.x + inEnd.x) / 2f) + laneOffset
            listOf(Offset(jointX, outStart.y), Offset(jointX, inEnd.y))
        } else {
            val jointY = ((outStart.y + inEnd.y) / 2f) + laneOffset
            listOf(Offset(outStart.x, jointY), Offset(inEnd.x, jointY))
        }
        // When there is no stub, start equals outStart, and for an aligned pair such as (0,0) to
        // (100,0) both elbows are (50,0). dedupe collapses these repeats into single points.
        return dedupe(listOf(start, outStart) + mid + listOf(inEnd, end))
    }

    /**
     * The outward axis of an endpoint: the vector from the node's [centre] to
     * its [anchor], snapped to whichever of ±x / ±y is closest.
     */
    fun outwardAxis(anchor: Offset, centre: Offset): Offset =
        SpatialGeometry.axisSnap(anchor - centre)

    // ----- Bundling (shared-trunk parallel edges) ------------------------

    /**
     * Edge bundling over the existing links graph. For each usable link
     * (distinct endpoints, both positioned), longest first, the shortest path
     * between its endpoints through the other links is searched, avoiding the
     * link itself and every link already bundled. A path is accepted when its
     * length is at most [detourLimit] × the straight-line distance; its links
     * are then locked so they are not bundled themselves.
     *
     * Returns `linkId → interior vertices` of the accepted detour. Nothing is
     * bundled with fewer than three usable links or a [detourLimit] of 1 or
     * less.
     */
    fun bundleDetours(
        links: List<Link>,
        positions: Map<SpatialId, Offset>,
        detourLimit: Float,
    ): Map<SpatialId, List<SpatialId>> {
        // These cheap guards skip all graph work before any filtering happens.
        if (links.size < 3 || detourLimit <= 1f) return emptyMap()
        val usable = links.filter { link ->
            link.from != link.to &&
                positions.containsKey(link.from) &&
                positions.containsKey(link.to)
        }
        // This is checked again because self-links and links with an unpositioned endpoint have
        // now been dropped.
        if (usable.size < 3) return emptyMap()
        val straightLength = HashMap<SpatialId, Float>(usable.size)
        for (link in usable) {
            // The straight length is the Euclidean distance between the two endpoint positions,
            // computed once for each link.
            straightLength[link.id] = length(positions.getValue(link.to) - positions.getValue(link.from))
        }

        fun lengthOf(id: SpatialId): Float = straightLength.getValue(id)

        // Vertices in canonical order so the path search breaks ties the
        // same way on every frame.
        val vertices = usable.flatMap { listOf(it.from, it.to) }.distinct().sortedBy { it.value }
        val adjacency = HashMap<SpatialId, MutableList<Link>>(vertices.size)
        for (link in usable) {
            // Each link is registered under both endpoints, so the search treats the graph as
            // undirected and can walk a link either way.
            adjacency.getOrPut(link.from) { ArrayList() }.add(link)
            adjacency.getOrPut(link.to) { ArrayList() }.add(link)
        }
        for (list in adjacency.values) {
            // Sorting the neighbour lists by id makes relaxation order, and so the choice between
            // equal-cost predecessors, the same for the same input.
            list.sortBy { it.id.value }
        }

        // skipped holds the link being routed plus every link that already received a detour, and
        // the search must avoid all of them. locked holds links used inside an accepted path, and
        // those are never routed themselves.
        val skipped = HashSet<SpatialId>()
        val locked = HashSet<SpatialId>()
        val detours = LinkedHashMap<SpatialId, List<SpatialId>>()

        // Dijkstra over the links graph, ignoring the links in [excluded].
        fun shortestDetour(
            startNode: SpatialId,
            endNode: SpatialId,
            excluded: Set<SpatialId>,
        ): RoutePath? {
            val dist = HashMap<SpatialId, Float>(vertices.size)
            val prevVertex = HashMap<SpatialId, SpatialId?>(vertices.size)
            val prevLink = HashMap<SpatialId, SpatialId?>(vertices.size)
            val visited = HashSet<SpatialId>(vertices.size)
            dist[startNode] = 0f
            // This is a linear-scan Dijkstra that picks the unvisited vertex with the smallest
            // tentative distance. The strict < keeps the earliest vertex in sorted order when
            // distances tie.
            while (true) {
                var best: SpatialId? = null
                var bestDistance = Float.MAX_VALUE
                for (candidate in vertices) {
                    if (candidate in visited) continue
                    val d = dist[candidate] ?: continue
                    if (d < bestDistance) {
                        best = candidate
                        bestDistance = d
                    }
                }
                // When no unvisited vertex has a distance, the end vertex cannot be reached
                // without the excluded links.
                val current = best ?: return null
                // The loop stops as soon as endNode is selected, because its distance is then
                // final.
                if (current == endNode) break
                visited.add(current)
                for (link in adjacency[current].orEmpty()) {
                    if (link.id in excluded) continue
                    val next = if (link.from == current) link.to else link.from
                    if (next == current || next in visited) continue
                    // The edge weight is recomputed from the vertex positions. It equals the
                    // link's straight length because the link joins exactly these two vertices.
                    val nextDist = bestDistance + length(positions.getValue(next) - positions.getValue(current))
                    if (dist[next] == null || nextDist < dist[next]!!) {
                        dist[next] = nextDist
                        prevVertex[next] = current
                        prevLink[next] = link.id
                    }
                }
            }

            val finalCost = dist[endNode] ?: return null
            val routeVertices = ArrayList<SpatialId>()
            val routeLinks = ArrayList<SpatialId>()
            var cursor: SpatialId = endNode
            // The walk follows predecessor entries back from the end. The start vertex never has
            // one, which ends the loop.
            while (cursor != startNode) {
                routeVertices += cursor
                val link = prevLink[cursor] ?: return null
                routeLinks += link
                cursor = prevVertex[cursor] ?: return null
            }
            routeVertices += startNode
            return RoutePath(
                vertices = routeVertices.asReversed(),
                links = routeLinks.asReversed(),
                cost = finalCost,
            )
        }

        // Longest links get the first chance to bundle.
        for (link in usable.sortedWith(
            compareByDescending<Link> { lengthOf(it.id) * lengthOf(it.id) }.thenBy { it.id.value },
        )) {
            if (link.id in locked) continue
            val straight = lengthOf(link.id)
            // A link whose distinct endpoints share a position would have a detour budget of zero,
            // so it is passed over.
            if (straight <= 0f) continue
            // The link is excluded before searching so the search cannot simply return the link
            // itself as the shortest path.
            skipped += link.id
            val path = shortestDetour(link.from, link.to, skipped)
            // For example, with a straight length of 100 and a detourLimit of 1.5, a path is
            // accepted only if its cost is at most 150.
            if (path == null || path.cost > straight * detourLimit) {
                skipped -= link.id
                continue
            }
            // The path's links are locked even when the path is a single parallel link between the
            // same endpoints, so that link can no longer be bundled itself.
            path.links.forEach { locked += it }
            val detour = path.vertices.drop(1).dropLast(1)
            // A path with no interior vertices adds no detour, and the current link is released so
            // later searches may pass through it.
            if (detour.isEmpty()) {
                skipped -= link.id
                continue
            }
            // The link stays in skipped, so later searches cannot route through a link that
            // already has a detour.
            detours[link.id] = detour
        }
        return detours
    }

    /**
     * Holds one search result: vertices runs from start to end inclusive, links follows traversal
     * order, and cost is the summed Euclidean length.
     */
    private class RoutePath(
        val vertices: List<SpatialId>,
        val links: List<SpatialId>,
        val cost: Float,
    )

    // ----- Gateway / lock points (group-to-group edges) ------------------

    /**
     * Gateway points for edges that cross two distinct groups: the midpoint
     * between the centroids of the two groups, so all edges between the same
     * pair of groups share one gate.
     *
     * Returns `linkId → gate point`. Only links whose endpoints land in two
     * different groups per [groupOf] are present. Self-links, intra-group
     * edges, edges with ungrouped endpoints, and everything when fewer than
     * two groups exist are absent.
     */
    fun gatewayGates(
        links: List<Link>,
        positions: Map<SpatialId, Offset>,
        groupOf: ((SpatialId) -> String?)?,
    ): Map<SpatialId, Offset> {
        if (groupOf == null || links.isEmpty()) return emptyMap()
        val centroids = HashMap<String, Offset>()
        val groups = HashMap<String, MutableList<SpatialId>>()
        /**
         * Only ids that have a position join a group, and they are added in id order.
         */
        for (id in positions.keys.sortedBy { it.value }) {
            val groupName = groupOf(id) ?: continue
            groups.getOrPut(groupName) { mutableListOf() }.add(id)
        }
        if (groups.size < 2) return emptyMap()
        for ((groupName, ids) in groups) {
            val sum = ids.fold(Offset.Zero) { acc, id -> acc + positions.getValue(id) }
            // The centroid is the plain mean of member positions, so members at (0,0) and (10,0)
            // give (5,0).
            centroids[groupName] = sum / ids.size.toFloat()
        }
        val gates = LinkedHashMap<SpatialId, Offset>()
        for (link in links) {
            if (link.from == link.to) continue
            val gFrom = groupOf(link.from) ?: continue
            val gTo = groupOf(link.to) ?: continue
            if (gFrom == gTo) continue
            // An endpoint may belong to a group that has no positioned members, and so no
            // centroid; such links get no gate.
            val cFrom = centroids[gFrom] ?: continue
            val cTo = centroids[gTo] ?: continue
            // With centroids (5,0) and (25,40), the gate is (15,20). Every link between those two
            // groups, in either direction, gets this same point.
            gates[link.id] = (cFrom + cTo) / 2f
        }
        return gates
    }

    // ----- Stepped orthogonal lanes (bent primitives) --------------------

    /**
     * Per-linkId lane index for orthogonal edges whose middle legs would
     * overlap. Each link in [anchors] (start, end) is classified by its
     * dominant axis and bucketed by the midpoint on that axis in cells of
     * [laneSpacing]. Within a bucket of two or more links (in id order) the
     * first keeps lane 0 and is absent from the result; the others get their
     * index as lane.
     *
     * Links missing from [anchors] are absent from the result.
     */
    fun steppedLanes(
        links: List<Link>,
        anchors: Map<SpatialId, Pair<Offset, Offset>>,
        laneSpacing: Float,
    ): Map<SpatialId, Int> {
        // A non-positive spacing would make the bucket division meaningless, so no lanes are
        // assigned.
        if (links.isEmpty() || laneSpacing <= 0f) return emptyMap()
        // Link ids grouped by dominant axis and midpoint cell.
        val buckets = HashMap<String, MutableList<SpatialId>>()
        for (link in links.sortedBy { it.id.value }) {
            val (outStart, inEnd) = anchors[link.id] ?: continue
            // This uses the same tie rule as orthogonalRoute, so a link is bucketed on the axis
            // where its bend actually sits.
            val horizontal = kotlin.math.abs(inEnd.x - outStart.x) >=
                kotlin.math.abs(inEnd.y - outStart.y)
            // Midpoint on the dominant axis, where the orthogonal bend sits.
            val mid = if (horizontal) {
                (outStart.x + inEnd.x) / 2f
            } else {
                (outStart.y + inEnd.y) / 2f
            }
            // floor keeps negative midpoints in their own cells: with a spacing of 20, a midpoint
            // of -5 gives bucket -1 while 5 gives bucket 0. The h/v prefix keeps horizontal and
            // vertical links apart.
            val bucket = kotlin.math.floor(mid / laneSpacing).toInt()
            val key = "${if (horizontal) 'h' else 'v'}:$bucket"
            buckets.getOrPut(key) { mutableListOf() }.add(link.id)
        }
        val out = LinkedHashMap<SpatialId, Int>()
        // Keys are visited in string order, which fixes the insertion order of the returned map.
        for (key in buckets.keys.sorted()) {
            val ids = buckets.getValue(key)
            if (ids.size < 2) continue
            // Each bucket's ids are already in id order because the links were sorted before
            // bucketing. A bucket of three ids gives lanes 1 and 2 to its second and third ids.
            ids.forEachIndexed { index, id ->
                if (index > 0) out[id] = index
            }
        }
        return out
    }

    /**
     * Only adjacent repeats are removed, so a point that reappears later in the path is kept.
     */
    private fun dedupe(points: List<Offset>): List<Offset> {
        val out = ArrayList<Offset>(points.size)
        for (point in points) {
            if (out.isNotEmpty() && out.last() == point) continue
            out += point
        }
        // When every point was equal and fewer than two survive, the original list is returned, so
        // a polyline never shrinks below two points.
        return if (out.size >= 2) out else points
    }

    /**
     * This is the Euclidean length of the vector, used for both straight lengths and the search's
     * edge weights.
     */
    private fun length(v: Offset): Float = kotlin.math.sqrt(v.x * v.x + v.y * v.y)

    /**
     * Minimal link input for the algorithms above: its id and the ids of its
     * two endpoints.
     */
    data class Link(val id: SpatialId, val from: SpatialId, val to: SpatialId)
}
