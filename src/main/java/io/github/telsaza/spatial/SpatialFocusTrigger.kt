package io.github.telsaza.spatial

/**
 * Controls when [SpatialCanvas] applies [SpatialFocusSpec.policy] on arrival.
 */
public enum class SpatialFocusTrigger {
    /** Applies once, when the canvas first receives items. */
    FirstItems,

    /** Applies every time the item set changes. */
    ItemsChanged,
}
