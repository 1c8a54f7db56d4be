/*
 * Picks one item id from a read-only focus scope, for the canvas to fly to. Every built-in checks
 * the id against the scope's positions map, so an id without a position is never returned. A null
 * result leaves the viewport where it is.
 */
package io.github.telsaza.spatial

import androidx.compose.runtime.Immutable
import kotlin.math.sqrt

/**
 * Decides which positioned item a [SpatialCanvas] should center on.
 *
 * A policy reads a [SpatialFocusScope] and returns the [SpatialId] of the chosen item, or
 * `null` when no item qualifies. Three built-ins ([NearestToCenter], [LastRegistered] and [None])
 * cover the common cases, and [Item] pins a specific id.
 *
 * Custom implementations should be cheap and side-effect free.
 *
 * For advanced cases, build a fully custom policy from a plain lambda:
 * `SpatialFocusPolicy { scope -> scope.candidates.lastOrNull() }`.
 */
public fun interface SpatialFocusPolicy {

    /**
     * Returns the [SpatialId] of the item to focus, or `null` to stay where the transform
     * currently is.
     *
     * A returned id that names an item missing from [SpatialFocusScope.positions] is treated the
     * same as `null` — no flight is dispatched.
     */
    public fun select(scope: SpatialFocusScope): SpatialId?

    /** Selects the positioned item whose center is nearest the visible viewport center. */
    public object NearestToCenter : SpatialFocusPolicy {
        // Considers only candidates that have a position and returns the one nearest
        // viewportCenter. Ties are broken by the smaller id.value. For example, two items both 5
        // units away resolve to the lower value. With no positioned candidates the result is null.
        override fun select(scope: SpatialFocusScope): SpatialId? =
            scope.candidates
                .filter { it in scope.positions }
                .minWithOrNull(
                    compareBy(
                        { id ->
                            val delta = scope.positions.getValue(id) - scope.viewportCenter
                            // This is the Euclidean distance in space coordinates, so a delta of
                            // (3, 4) scores 5.
                            sqrt(delta.x * delta.x + delta.y * delta.y)
                        },
                        { id -> id.value },
                    ),
                )
    }

    /** Selects the last positioned item registered with the canvas. */
    public object LastRegistered : SpatialFocusPolicy {
        /**
         * Scans from the end of candidates, so the order of that list decides the result. Trailing
         * ids without a position are skipped.
         */
        override fun select(scope: SpatialFocusScope): SpatialId? =
            scope.candidates.lastOrNull { it in scope.positions }
    }

    /** Never focuses automatically. */
    public object None : SpatialFocusPolicy {
        /**
         * Returning null makes focus return before any animation starts.
         */
        override fun select(scope: SpatialFocusScope): SpatialId? = null
    }

    /** Pins focus to the item identified by [id] whenever it has a position. */
    @Immutable
    public data class Item(private val id: SpatialId) : SpatialFocusPolicy {
        /**
         * This ignores candidates. The pinned id is returned whenever it is positioned, even if
         * the candidates list leaves it out.
         */
        override fun select(scope: SpatialFocusScope): SpatialId? =
            id.takeIf { it in scope.positions }
    }
}
