/*
 * Adapts a SpatialConnectState into an id callback, always passing a non-null target to onDrop.
 */
package io.github.telsaza.spatial

// Completes the active connect on the node with the given id.
internal class SpatialConnectDropHandler(
  private val connect: SpatialConnectState,
) : (SpatialId) -> Unit {
  override fun invoke(id: SpatialId) {
    connect.onDrop(id)
  }
}
