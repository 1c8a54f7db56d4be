/*
 * Lists the fixed routing styles an edge may request; each value is a plain tag.
 */
package io.github.telsaza.spatial

/** Predefined routing shapes for edges. */
public enum class SpatialEdgeShape {
    Straight,

    Curved,

    Orthogonal,

    OrthogonalRounded,

    Stepped,

    Arc,

    Tapered,

    EdgePathBundling,

    PartialStub,

    LabelAsEdge,

    RegionGateway,
}
