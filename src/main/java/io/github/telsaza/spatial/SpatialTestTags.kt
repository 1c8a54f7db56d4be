/*
 * Builds stable test-tag strings under a shared "spatial:" prefix; fixed tags name single
 * surfaces, while per-element tags append the id's value so each item or edge gets its own tag.
 */
package io.github.telsaza.spatial

object SpatialTestTags {
    const val canvas = "spatial:canvas"

    /**
     * Two items whose ids share a value get the same tag.
     */
    fun item(id: SpatialId) = "spatial:item:${id.value}"

    fun edgeLabel(edgeId: SpatialId) = "spatial:edgeLabel:${edgeId.value}"

    /** Root of the focused excentric-connector overlay. */
    const val excentricOverlay = "spatial:excentric"

    /** A focused endpoint's excentric connector label; keyed by the edge's id. */
    fun excentricLabel(edgeId: SpatialId) = "spatial:excentricLabel:${edgeId.value}"

    /** The drag call-out pill. */
    const val dragCallout = "spatial:dragCallout"
}
