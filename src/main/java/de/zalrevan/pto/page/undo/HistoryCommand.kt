/*
 * Page history requests: one step back, one step forward, or a jump to a version.
 */
package de.zalrevan.pto.page.undo

sealed class HistoryCommand {
    data object Undo : HistoryCommand()
    data object Redo : HistoryCommand()
    data class GoToVersion(val version: Int) : HistoryCommand()
}
