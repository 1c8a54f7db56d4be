package io.github.telsaza.spatial.layout

/** Ring plan: per ring the radius and how many nodes sit on it, plus the outer radius. */
internal class RingPlan(val rings: List<RingSlice>, val outerRadius: Float)
