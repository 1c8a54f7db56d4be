/*
 * Turns key presses into zoom, pan and fit calls on a viewport, applied through a focusable
 * modifier. A remembered handler runs in the preview key pass, which sees events before the
 * focused element's children do. Handled keys return true and stop further dispatch. Disabled or
 * unlisted keys return false and pass on.
 */
package io.github.telsaza.spatial

import androidx.compose.foundation.focusable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.launch

/**
 * Keyboard shortcuts for viewport navigation:
 *  - `+` / `=`    : zoom in
 *  - `-`          : zoom out
 *  - arrows       : pan
 *  - `F`          : fit to content
 *
 * The focusable region traps key events while focused. Add a stable
 * `FocusRequester` and `requestFocus()` it on mount so the keys fire
 * without an explicit click. Honors [config]'s per-shortcut toggles.
 */
public fun Modifier.spatialKeyboardNavigation(
    viewport: SpatialViewportState,
    config: SpatialKeyboardConfig = SpatialKeyboardConfig(),
): Modifier = composed {
    // Supplies the coroutine for the fit shortcut; it is cancelled when this modifier leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Rebuilt only when config, viewport or scope change, so the handler never acts on stale
    // settings.
    val handler = remember(config, viewport, scope) {
        handler@{ event: KeyEvent ->
            if (event.type != KeyEventType.KeyDown) return@handler false
            when (event.key) {
                // Returning false when zoom is disabled lets the key reach other handlers.
                Key.Equals, Key.NumPadAdd -> if (config.zoomEnabled) {
                    viewport.zoomBy(config.zoomFactor); true
                } else false

                // The reciprocal undoes a zoom in. With the default 1.2, scale is multiplied by
                // about 0.833.
                Key.Minus, Key.NumPadSubtract -> if (config.zoomEnabled) {
                    viewport.zoomBy(1f / config.zoomFactor); true
                } else false

                // Each pan offset is the negation of the arrow's direction. With the default step,
                // Up gives Offset(0, 80) and Right gives Offset(-80, 0).
                Key.DirectionUp -> if (config.panEnabled) {
                    viewport.panBy(Offset(0f, config.panStepPx)); true
                } else false

                Key.DirectionDown -> if (config.panEnabled) {
                    viewport.panBy(Offset(0f, -config.panStepPx)); true
                } else false

                Key.DirectionLeft -> if (config.panEnabled) {
                    viewport.panBy(Offset(config.panStepPx, 0f)); true
                } else false

                Key.DirectionRight -> if (config.panEnabled) {
                    viewport.panBy(Offset(-config.panStepPx, 0f)); true
                } else false

                // The key is consumed as soon as the fit is launched, before the fit finishes.
                Key.F -> if (config.fitEnabled) {
                    scope.launch { viewport.fitToContent(config.fitPaddingPx) }
                    true
                } else false

                else -> false
            }
        }
    }
    // focusable lets this element take focus, so the preview handler receives key events.
    this
        .focusable()
        .onPreviewKeyEvent(handler)
}
