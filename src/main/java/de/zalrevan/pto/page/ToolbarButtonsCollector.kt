/*
 * Applies one of two flow values to a pair of toolbar views, chosen by classId: undo history
 * counters set the buttons' activated state, and preferences set their visibility.
 */
package de.zalrevan.pto.page

import android.view.View
import de.zalrevan.pto.page.undo.UndoHistory.Counters
import de.zalrevan.pto.preferences.PtoPreferences
import kotlinx.coroutines.flow.FlowCollector

internal class ToolbarButtonsCollector(
    private val undoButton: View,
    private val redoButton: View,
    private val classId: Int,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        when (classId) {
            0 -> {
                // For code 0 the value must be a Counters; for example, undoCount 2 and redoCount
                // 0 activates undo and deactivates redo.
                undoButton.isActivated = (value as Counters).undoCount > 0
                redoButton.isActivated = value.redoCount > 0
            }
            else -> {
                // Any other code casts the value to PtoPreferences; with event reminders enabled,
                // both views become GONE, and otherwise they become VISIBLE.
                undoButton.visibility = if (!(value as PtoPreferences).isEventRemindersEnabled) View.VISIBLE else View.GONE
                redoButton.visibility = if (!value.isEventRemindersEnabled) View.VISIBLE else View.GONE
            }
        }
    }
}
