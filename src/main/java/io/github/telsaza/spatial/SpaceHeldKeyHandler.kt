/*
 * Mirrors the space bar into a shared flag on every key event. It always returns false, so the
 * event keeps propagating to other key handlers.
 */
package io.github.telsaza.spatial

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Tracks whether the space bar is held; never consumes the key event. */
internal class SpaceHeldKeyHandler(private val spaceHeld: MutableState<Boolean>) : (KeyEvent) -> Boolean {
    override operator fun invoke(event: KeyEvent): Boolean {
        if (event.key == Key.Spacebar) {
            // KeyDown sets true; any other type for the space bar, such as KeyUp, sets false.
            spaceHeld.value = event.type == KeyEventType.KeyDown
        }
        return false
    }
}
