/*
 * Turns taps into space-coordinate actions. Each tap resolves to exactly one target, in fixed
 * priority: marquee, then connect cancel, then edge, then canvas. Every setting that can change is
 * read through State at tap time, so the detector sees current callbacks, ports and routing
 * without restarting. Nested State values are unwrapped twice to reach the latest inner map or
 * plan.
 */
package io.github.telsaza.spatial

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import io.github.telsaza.spatial.geometry.SpatialRoutingPlan

/**
 * Routes tap gestures in space coordinates. A marquee takes the tap first; while connecting, a tap
 * cancels via [SpatialConnectState.onDrop] with null; otherwise a tap hits an edge first, then the canvas.
 * A long press goes to the canvas long-press callback.
 */
internal class SpatialTapHandler(
  private val currentInteractions: State<SpatialCanvasInteractions>,
  private val viewport: SpatialViewportState,
  private val currentMarquee: State<SpatialMarqueeState?>,
  private val currentConnect: State<SpatialConnectState?>,
  private val state: SpatialCanvasState,
  private val edges: List<SpatialEdge>,
  private val curveBulge: Float,
  private val edgeHitTolerancePx: Float,
  private val currentFanIndices: State<Map<SpatialId, Int>>,
  private val currentPortsState: State<State<Map<SpatialId, Pair<Offset, Offset>>>>,
  private val curveBaseBulge: Float,
  private val currentEdgeRouting: State<SpatialEdgeRoutingSpec>,
  private val currentRoutingPlanState: State<State<SpatialRoutingPlan>>,
) : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    detectTapGestures(
      onLongPress = { offset ->
        currentInteractions.value.onCanvasLongPress?.invoke(viewport.screenToSpace(offset))
      },
      onTap = { offset ->
        val spaceTap = viewport.screenToSpace(offset)
        val marquee = currentMarquee.value
        val connect = currentConnect.value
        val tappedEdge =
          if (currentInteractions.value.onEdgeTap != null) {
            // Tolerance is in screen pixels and divided by scale to get space units. For example,
            // 12 px at scale 2 gives 6 space units, so the touch target keeps the same on-screen
            // width at any zoom.
            hitTestEdge(
              state,
              edges,
              spaceTap,
              curveBulge,
              edgeHitTolerancePx / viewport.scale,
              currentFanIndices.value,
              currentPortsState.value.value,
              curveBaseBulge,
              currentEdgeRouting.value,
              currentRoutingPlanState.value.value,
            )
          } else {
            // The edge hit test is skipped when no edge callback exists, so such taps fall through
            // to connect or canvas handling.
            null
          }
        when {
          // Marquee takes two taps: the first picks the anchor, the second closes the rect. It preempts
          // connect, edge and canvas taps.
          marquee != null && marquee.anchor == null -> marquee.onAnchor(spaceTap)
          // The second tap closes the rect from the stored anchor to this tap. The nodes it
          // contains are reported together with the rect.
          marquee != null ->
            rectFromCorners(marquee.anchor!!, spaceTap).let { rect ->
              currentInteractions.value.onMarqueeSelect?.invoke(marqueeHits(state, rect), rect)
            }
          // While connecting, a tap on an edge or empty space just cancels, so an edge can never be
          // chosen as an endpoint.
          connect != null -> connect.onDrop(null)
          // Reached only when no marquee or connect is active.
          tappedEdge != null -> currentInteractions.value.onEdgeTap?.invoke(tappedEdge)
          else -> currentInteractions.value.onCanvasTap?.invoke(spaceTap)
        }
      },
    )
  }
}
