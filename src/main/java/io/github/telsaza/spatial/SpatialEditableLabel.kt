/*
 * A tap-to-edit label that shows either a clickable text view or a single-line text field,
 * depending on the mode of a remembered SpatialEditableLabelState. A tap either calls the host's
 * onEditRequest or starts an edit with the current text. The field then asks for focus and ends
 * the edit on Enter, the Done action, Escape, or loss of focus after it had focus. A settled flag
 * kept for each edit lets only the first of these exits call commit or cancel on the state. Both
 * views share the corner, padding and bounds modifiers, inside a box at least 48dp square.
 */
package io.github.telsaza.spatial

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Used only as the outer box's minimum width and height, so even a one-character label takes at
 * least 48 by 48 dp of layout.
 */
private val SpatialEditableLabelMinTapTarget = 48.dp
private val SpatialEditableLabelCorner = 6.dp
private val SpatialEditableLabelPaddingHorizontal = 6.dp
private val SpatialEditableLabelPaddingVertical = 3.dp

/** Creates the state holder for one [SpatialEditableLabel]. */
@Composable
public fun rememberSpatialEditableLabelState(): SpatialEditableLabelState =
    remember { SpatialEditableLabelState() }

/**
 * A tap-to-edit text label.
 *
 * Renders as compact text at rest and switches to an inline [BasicTextField] on tap, inside a
 * 48dp touch target. Escape cancels; Enter, the Done action or focus loss commits through
 * [onCommit] once.
 *
 * Pass [onEditRequest] to have a tap fire it instead of opening the inline field, so the host can
 * render the editor elsewhere.
 *
 * @param text the committed text.
 * @param onCommit receives the result when an edit commits.
 * @param colors display/editor visuals; the defaults come from [SpatialCanvasDefaults].
 * @param textStyle the style applied to the label and editor.
 * @param enabled a disabled label displays static text with no edit affordance.
 * @param onEditRequest fired instead of opening the inline editor when the label is tapped.
 * `null` (default) opens the inline editor in place.
 */
@Composable
public fun SpatialEditableLabel(
    text: String,
    onCommit: (String) -> Unit,
    modifier: Modifier = Modifier,
    colors: SpatialEditableLabelColors = SpatialCanvasDefaults.editableLabelColors(),
    textStyle: TextStyle = TextStyle(fontSize = 12.sp),
    enabled: Boolean = true,
    onEditRequest: (() -> Unit)? = null,
) {
    // Remembered without keys, so it lasts across recompositions with new text; the committed text
    // travels separately as text or currentText.
    val state = rememberSpatialEditableLabelState()
    val editing = state.mode == SpatialEditableLabelState.Mode.Editing

    // Keep the edit surface at a standard mobile target even when the text itself is tiny.
    Box(
        modifier = Modifier.defaultMinSize(
            minWidth = SpatialEditableLabelMinTapTarget,
            minHeight = SpatialEditableLabelMinTapTarget,
        ),
        contentAlignment = Alignment.Center,
    ) {
        // When the field enters composition, its remembered flags start at false again, so each
        // edit gets its own settle-once guard.
        if (editing) {
            SpatialEditableLabelField(
                state = state,
                currentText = text,
                onCommit = onCommit,
                colors = colors,
                textStyle = textStyle,
                modifier = modifier,
            )
        } else {
            // Keyed on state, text and onEditRequest, so a changed text rebuilds the lambda and
            // beginEdit always starts from the latest committed text.
            val onTap = remember(state, text, onEditRequest) {
                {
                    // With a host callback, a tap never opens the inline field; it only fires the
                    // callback.
                    if (onEditRequest != null) {
                        onEditRequest()
                    } else {
                        state.beginEdit(text)
                    }
                }
            }
            // The caller's modifier goes to whichever child is shown, not to the outer box, so it
            // shapes the label itself inside the 48dp area.
            SpatialEditableLabelDisplay(
                text = text,
                colors = colors,
                textStyle = textStyle,
                enabled = enabled,
                onTap = onTap,
                modifier = modifier,
            )
        }
    }
}

@Composable
private fun SpatialEditableLabelField(
    state: SpatialEditableLabelState,
    currentText: String,
    onCommit: (String) -> Unit,
    colors: SpatialEditableLabelColors,
    textStyle: TextStyle,
    modifier: Modifier = Modifier,
) {
    // Remembered so the instance attached below and the one asked for focus stay the same across
    // recompositions.
    val focusRequester = remember { FocusRequester() }
    // Leaving the field through Enter or Escape can still fire onFocusChanged(false): these flags
    // keep the edit from settling twice, e.g. re-committing text that Escape discarded.
    var hadFocus by remember(state) { mutableStateOf(false) }
    var settled by remember(state) { mutableStateOf(false) }

    // Runs the wrapped action at most once per edit, whichever exit path gets there first.
    fun settleOnce(action: () -> Unit) {
        if (settled) return
        // Marking before the action runs means any exit that arrives during or after the action
        // returns early.
        settled = true
        action()
    }

    // Runs once when the field enters composition; gaining focus sets hadFocus, so a later loss of
    // focus counts as leaving the edit.
    LaunchedEffect(state) { focusRequester.requestFocus() }
    val fieldModifier = modifier
        .spatialLabelBounds()
        .focusRequester(focusRequester)
        .onFocusChanged { focusState ->
            if (focusState.isFocused) {
                // onFocusChanged also reports the starting unfocused state when attached, and
                // without this flag that first call would commit before the field ever had focus.
                hadFocus = true
            } else if (hadFocus) {
                // commit gets currentText and onCommit; the edited draft stays inside state.
                settleOnce { state.commit(currentText, onCommit) }
            }
        }
        .onPreviewKeyEvent { event ->
            if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
            // Only key-down events are handled, and returning true consumes them before the text
            // field sees them.
            when (event.key) {
                // Main and numpad Enter both commit, so hardware keyboards behave like the soft
                // keyboard's Done action.
                Key.Enter, Key.NumPadEnter -> {
                    settleOnce { state.commit(currentText, onCommit) }
                    true
                }

                // After cancel, the settled flag blocks the focus-loss commit that leaving the
                // field may fire, so a discarded draft is never committed.
                Key.Escape -> {
                    settleOnce { state.cancel() }
                    true
                }

                else -> false
            }
        }
        .background(colors.editingBackground, RoundedCornerShape(SpatialEditableLabelCorner))
        .border(1.dp, colors.editingBorder, RoundedCornerShape(SpatialEditableLabelCorner))
        .padding(
            horizontal = SpatialEditableLabelPaddingHorizontal,
            vertical = SpatialEditableLabelPaddingVertical,
        )

    // The value is read from state.draft, and edits go to state::edit, remembered by state so the
    // same function reference is passed on each recomposition; the soft keyboard's Done goes
    // through the same settle-once guard.
    BasicTextField(
        value = state.draft,
        onValueChange = remember(state) { state::edit },
        modifier = fieldModifier,
        textStyle = textStyle.copy(color = colors.text),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(
            onDone = {
                settleOnce { state.commit(currentText, onCommit) }
            },
        ),
        singleLine = true,
        cursorBrush = SolidColor(colors.editingBorder),
    )
}

@Composable
private fun SpatialEditableLabelDisplay(
    text: String,
    colors: SpatialEditableLabelColors,
    textStyle: TextStyle,
    enabled: Boolean,
    onTap: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // clickable comes after the background and border but before the padding, so the whole framed
    // area, padding included, takes taps.
    val displayModifier = modifier
        .spatialLabelBounds()
        .background(colors.background, RoundedCornerShape(SpatialEditableLabelCorner))
        .border(1.dp, colors.border, RoundedCornerShape(SpatialEditableLabelCorner))
        .then(
            if (enabled) {
                // A dedicated interaction source with a null indication means taps show no ripple
                // or pressed highlight.
                val interactionSource = remember { MutableInteractionSource() }
                Modifier.clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    role = Role.Button,
                    onClick = onTap,
                )
            } else {
                // When disabled, no clickable is added, so the label has no Button role and
                // ignores taps.
                Modifier
            },
        )
        .padding(
            horizontal = SpatialEditableLabelPaddingHorizontal,
            vertical = SpatialEditableLabelPaddingVertical,
        )

    Box(modifier = displayModifier, contentAlignment = Alignment.TopStart) {
        // At rest, long text is cut to one line with an ellipsis, while the editor stays
        // single-line.
        BasicText(
            text = text,
            style = textStyle.copy(color = colors.text),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
