/*
 * Lists the three ways a node may start a drag.
 */
package io.github.telsaza.spatial

/**
 * How a draggable node initiates a drag.
 */
enum class SpatialDragMode {
    Immediate,
    LongPress,
    Disabled,
}
