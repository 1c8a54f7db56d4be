/*
 * Supplies a label mapper that returns null for every id.
 */
package io.github.telsaza.spatial

/**
 * `(SpatialId) -> String?` that always yields no label.
 */
internal object SpatialIdNullMapper : (SpatialId) -> String? {
  override fun invoke(id: SpatialId): String? = null
}
