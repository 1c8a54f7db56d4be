/*
 * Three levels of emphasis that deriveSpatialItemState gives to each item.
 */
package io.github.telsaza.spatial

enum class SpatialItemEmphasis {
    Emphasised,
    Neutral,
    Dimmed,
}
