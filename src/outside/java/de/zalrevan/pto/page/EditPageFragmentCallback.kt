/*
 * Routes one-argument callbacks to the edit page fragment by classId: show snack bar text, run a
 * history command, save, or leave search mode. Only id 1 returns a value, the result of
 * doHistoryCommand; all the others return Unit.
 */
package de.zalrevan.pto.page

import de.zalrevan.pto.page.undo.HistoryCommand

class EditPageFragmentCallback(
    private val fragment: EditPageFragment,
    private val classId: Int
) : Function1<Any?, Any?> {
    /**
     * Casts the value per id; a wrong argument type throws ClassCastException.
     */
    override fun invoke(value: Any?): Any? = when (classId) {
        0 -> {
            // With no snack bar, the message is skipped silently. Id 0 and ids above 3 differ only
            // in the cast, CharSequence versus String.
            fragment.snackBar?.showText(value as CharSequence)
            Unit
        }
        1 -> fragment.viewModel.doHistoryCommand(value as HistoryCommand)
        2 -> {
            // Saves only on false; true does nothing.
            if (!(value as Boolean)) {
                fragment.viewModel.triggerSave()
            }
            Unit
        }
        3 -> {
            val searchInputHelper = fragment.searchInputHelper
            if (searchInputHelper != null) {
                // Sanitized input is committed before leaving search mode, and only when a helper
                // exists.
                fragment.editorSearchViewModel.searchInput.value = searchInputHelper.sanitizedSearchInputText
            }
            fragment.viewModel.setSearchMode(false)
            Unit
        }
        else -> {
            fragment.snackBar?.showText(value as String)
            Unit
        }
    }
}
