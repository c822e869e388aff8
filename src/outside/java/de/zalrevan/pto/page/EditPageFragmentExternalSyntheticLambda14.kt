package de.zalrevan.pto.page

import de.zalrevan.pto.page.undo.HistoryCommand

class EditPageFragmentExternalSyntheticLambda14(
    private val fragment: EditPageFragment,
    private val arity: Int
) : Function1<Any?, Any?> {
    /**
     * Casts p1 per arity; a wrong argument type throws ClassCastException.
     */
    override fun invoke(p1: Any?): Any? = when (arity) {
        0 -> {
            fragment.snackBar?.showText(p1 as CharSequence)
            Unit
        }
        1 -> fragment.viewModel.doHistoryCommand(p1 as HistoryCommand)
        2 -> {
            // Saves only on false; true does nothing.
            if (!(p1 as Boolean)) {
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
            fragment.snackBar?.showText(p1 as String)
            Unit
        }
    }
}
