/*
 * Computes a uniform scale and centering offset that fit canvas content into a thumbnail box;
 * SpatialMinimap forwards its arguments unchanged to SpatialThumbnail.
 */
package io.github.telsaza.spatial

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import kotlin.math.min

/**
 * Computes the `(scale, offset)` that fits the union [content] rect (in canvas coordinates) into a
 * thumbnail of [box] pixel size with [padding], preserving aspect ratio and centering the content.
 * Pure and testable.
 */
fun minimapTransform(content: Rect, box: Size, padding: Float = 8f): Pair<Float, Offset> {
    val cw = content.width
    val ch = content.height
    // Empty content or an empty box returns the identity transform, which avoids dividing by zero.
    if (cw <= 0f || ch <= 0f || box.width <= 0f || box.height <= 0f) {
        return 1f to Offset.Zero
    }
    // Taking the smaller axis ratio keeps the aspect ratio, and the floor keeps the scale positive
    // when the padding exceeds the box.
    val s = min((box.width - padding * 2) / cw, (box.height - padding * 2) / ch).coerceAtLeast(1e-6f)
    // Example: content 0..100 wide in a box 116 wide with padding 8 gives s=1, so
    // tx=(116-100)/2-0=8.
    val tx = (box.width - cw * s) / 2f - content.left * s
    val ty = (box.height - ch * s) / 2f - content.top * s
    return s to Offset(tx, ty)
}

/**
 * Convenience alias for [SpatialThumbnail].
 */
@Composable
fun SpatialMinimap(
    state: SpatialCanvasState,
    modifier: Modifier = Modifier,
    background: Color = Color(0x14000000),
    dotColor: Color = Color(0x66000000),
    viewportColor: Color = Color(0x99000000),
    onJumpTo: ((Offset) -> Unit)? = null,
) {
    SpatialThumbnail(
        state = state,
        modifier = modifier,
        background = background,
        dotColor = dotColor,
        viewportColor = viewportColor,
        onJumpTo = onJumpTo,
    )
}
