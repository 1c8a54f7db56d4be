/*
 * Keeps knownIds as the last live set and appearingIds as the ids added since then, in insertion
 * order. onEntriesChanged updates both sets. isAppearing reads a flag that stays set until consume
 * removes it or the id leaves the live set.
 */
package io.github.telsaza.spatial

/**
 * Tracks which [SpatialId]s are newly appearing: ids that have not been
 * seen before among the live ids, so a one-shot appear trigger fires
 * only once per id.
 *
 * Ids present on the first update never count as "appearing". Ids that
 * leave the live set are forgotten.
 */
internal class SpatialAppearTracker {
    private var initialized = false
    private val knownIds = HashSet<SpatialId>()
    private val appearingIds = LinkedHashSet<SpatialId>()

    /** Updates the tracker with the current set of live item ids. */
    fun onEntriesChanged(ids: Collection<SpatialId>) {
        // A Set that is passed in is used as it is; any other collection is first turned into a
        // HashSet for membership checks.
        val currentIds = when (ids) {
            is Set -> ids
            else -> ids.toHashSet()
        }
        if (!initialized) {
            initialized = true
            knownIds.addAll(currentIds)
            return
        }

        for (id in currentIds) {
            if (knownIds.add(id)) {
                appearingIds.add(id)
            }
        }
        // Pruning lets an id that leaves and later returns count as appearing again, so removing A
        // and then adding it back fires its trigger twice.
        knownIds.retainAll(currentIds)
        appearingIds.retainAll(currentIds)
    }

    fun isAppearing(id: SpatialId): Boolean = appearingIds.contains(id)

    /** Consumes the one-shot appear trigger for [id]. */
    fun consume(id: SpatialId) {
        appearingIds.remove(id)
    }
}
