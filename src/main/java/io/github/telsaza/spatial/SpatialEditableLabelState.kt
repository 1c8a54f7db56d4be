/*
 * Tracks whether one label shows text or an editor, keeping a draft copy apart from the committed
 * value. The expected order is beginEdit, edit per keystroke, then commit or cancel, and both end
 * in Display mode. Both fields are Compose snapshot state, so readers recompose when they change.
 */
package io.github.telsaza.spatial

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Retained state for one inline-editable label. The draft buffer is seeded from
 * the current value when editing begins, so the user edits a copy until commit.
 */
@Stable
public class SpatialEditableLabelState {
    /** Whether the label is showing text or an editor. */
    public enum class Mode { Display, Editing }

    public var mode: Mode by mutableStateOf(Mode.Display)
        private set

    /** The in-progress draft text shown by the editor. */
    public var draft: String by mutableStateOf("")
        private set

    /** Starts editing, seeding the draft buffer with [currentText]. */
    public fun beginEdit(currentText: String) {
        draft = currentText
        mode = Mode.Editing
    }

    /** Updates the draft buffer as the user types. */
    public fun edit(next: String) {
        draft = next
    }

    /**
     * Finishes editing, handing any change to [onCommit] only if the value was
     * modified, and returning to display mode.
     */
    public fun commit(currentText: String, onCommit: (String) -> Unit) {
        // An unchanged draft fires no callback: "a" edited to "ab" and back to "a" commits
        // nothing.
        if (draft != currentText) onCommit(draft)
        mode = Mode.Display
    }

    /** Discards the edit and returns to display mode without committing. */
    public fun cancel() {
        // The draft is left as is, and the next beginEdit overwrites it.
        mode = Mode.Display
    }
}
