/*
 * Exits search from a button click and returns focus to the page editor. It holds the fragment,
 * the search input helper whose text it stores, and the editor it focuses.
 */
package de.zalrevan.pto.page

import android.view.View

import de.zalrevan.pto.search.SearchInputHelper

class LeaveSearchClickListener(
    private val fragment: EditPageFragment,
    private val searchInputHelper: SearchInputHelper,
    private val editText: PtoPageEditText
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Drops the pending scroll, commits sanitized input and leaves search mode before the
        // editor takes focus.
        fragment.needsScrollToSearchMatch = false
        fragment.editorSearchViewModel.searchInput.value = searchInputHelper.sanitizedSearchInputText
        fragment.viewModel.setSearchMode(false)
        editText.requestFocus()
    }
}
