/*
 * Turns keyboard shortcuts on the page's editor into undo and redo history commands on the
 * fragment's view model, consuming only the key-down events it matches.
 */
package de.zalrevan.pto.page

import android.view.KeyEvent
import android.view.View

import de.zalrevan.pto.page.undo.HistoryCommand

class UndoRedoKeyListener(
    private val fragment: EditPageFragment
) : View.OnKeyListener {
    // Ctrl+Z undoes, Ctrl+Y and Ctrl+Shift+Z redo.
    override fun onKey(view: View, keyCode: Int, keyEvent: KeyEvent): Boolean {
        // Only key-down acts, so each press fires once. Other events and keys return false and
        // pass through.
        if (keyEvent.action == KeyEvent.ACTION_DOWN) {
            // hasModifiers needs exactly these modifiers, so Ctrl+Shift skips this branch and
            // reaches the else-if.
            if (keyEvent.hasModifiers(KeyEvent.META_CTRL_ON)) {
                // A matched shortcut returns true, so the view does not also handle the key.
                if (keyCode == KeyEvent.KEYCODE_Y) {
                    fragment.viewModel.doHistoryCommand(HistoryCommand.Redo)
                    return true
                }
                if (keyCode == KeyEvent.KEYCODE_Z) {
                    fragment.viewModel.doHistoryCommand(HistoryCommand.Undo)
                    return true
                }
            } else if (keyEvent.hasModifiers(KeyEvent.META_CTRL_ON or KeyEvent.META_SHIFT_ON) &&
                keyCode == KeyEvent.KEYCODE_Z
            ) {
                fragment.viewModel.doHistoryCommand(HistoryCommand.Redo)
                return true
            }
        }
        // Ctrl with any other key, plain keys and key-up events all fall through to the view's
        // normal handling.
        return false
    }
}
