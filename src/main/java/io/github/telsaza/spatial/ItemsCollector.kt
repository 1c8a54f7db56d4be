/*
 * Gathers item(id, content) calls into entries in call order, while seenIds keeps every id seen so
 * far so that a repeated id fails.
 */
package io.github.telsaza.spatial

import androidx.compose.runtime.Composable
import java.util.ArrayList
import java.util.HashSet

internal class ItemsCollector : SpatialItemsScope {
    val entries = ArrayList<ItemEntry>()
    private val seenIds = HashSet<SpatialId>()

    override fun item(id: SpatialId, content: @Composable () -> Unit) {
        // require throws IllegalArgumentException on a duplicate id, so that id never reaches
        // entries.
        require(seenIds.add(id)) {
            "Duplicate SpatialId(\"${id.value}\") registered twice in the same SpatialCanvas items {} block. " +
                "Every item(id) call within one SpatialCanvas must use a unique id."
        }
        entries += ItemEntry(id, content)
    }
}
