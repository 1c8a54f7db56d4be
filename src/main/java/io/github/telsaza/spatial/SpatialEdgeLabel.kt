/*
 * Draws the default edge-label chip and lets any label report its measured pixel size to a
 * reporter taken from a composition local, which defaults to `SpatialLabelBoundsReporter.none`.
 * The chip caps its width at the scope's `maxWidth`, then hooks size reporting, then draws
 * background, border and padding around one line of text.
 */
package io.github.telsaza.spatial

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Composition local that carries the [SpatialLabelBoundsReporter] labels report
 * their size to. Default is `SpatialLabelBoundsReporter.none`.
 */
val LocalSpatialLabelBounds: ProvidableCompositionLocal<SpatialLabelBoundsReporter> =
    staticCompositionLocalOf { SpatialLabelBoundsReporter.None }

/**
 * Attaches an `onSizeChanged` hook that reports pixel bounds to the
 * reporter from [LocalSpatialLabelBounds].
 */
@Composable
fun Modifier.spatialLabelBounds(): Modifier {
    val reporter = LocalSpatialLabelBounds.current
    // Keyed on the reporter, so the same callback is reused across recompositions and is replaced
    // only when a different reporter is provided.
    val onSize = remember(reporter) { { size: IntSize -> reporter.report(size) } }
    return onSizeChanged(onSize)
}

/**
 * Default edge-label chip composable.
 *
 * Renders a rounded, bordered, single-line chip whose width is limited to
 * [SpatialEdgeLabelScope.maxWidth].
 */
@Composable
fun SpatialEdgeLabelChip(
    text: String,
    scope: SpatialEdgeLabelScope,
    modifier: Modifier = Modifier,
    colors: SpatialEdgeLabelColors = SpatialCanvasDefaults.edgeLabelColors(),
    textStyle: TextStyle = TextStyle(fontSize = 12.sp),
) {
    // Because `widthIn` comes before `spatialLabelBounds`, the reported width never exceeds
    // `maxWidth`. The padding comes after the hook, so the reported size includes it.
    Box(
        modifier = modifier
            .widthIn(max = scope.maxWidth)
            .spatialLabelBounds()
            .background(colors.background, RoundedCornerShape(SpatialEdgeLabelCorner))
            .border(1.dp, colors.border, RoundedCornerShape(SpatialEdgeLabelCorner))
            .padding(
                horizontal = SpatialEdgeLabelPaddingHorizontal,
                vertical = SpatialEdgeLabelPaddingVertical,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // One unwrapped line with an ellipsis keeps the chip one text line tall. Text wider than
        // the cap is truncated instead of growing the chip.
        BasicText(
            text = text,
            style = textStyle.copy(color = colors.text),
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
        )
    }
}

private val SpatialEdgeLabelCorner = 6.dp
private val SpatialEdgeLabelPaddingHorizontal = 6.dp
/**
 * Vertical padding adds 3dp above and below, so chip height is one text line plus 6dp.
 */
private val SpatialEdgeLabelPaddingVertical = 3.dp
