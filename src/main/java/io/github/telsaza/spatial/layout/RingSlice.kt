/*
 * Holds one ring's radius and the number of nodes on it.
 */
package io.github.telsaza.spatial.layout

internal class RingSlice(val radius: Float, val count: Int)
