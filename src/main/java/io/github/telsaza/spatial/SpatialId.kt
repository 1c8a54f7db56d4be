package io.github.telsaza.spatial

/**
 * A stable identifier for a child placed on a spatial surface.
 */
@JvmInline
value class SpatialId(val value: String)
