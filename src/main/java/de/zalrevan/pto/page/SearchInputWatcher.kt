/*
 * Responds to each edit of the search input by requesting a scroll to the search match and
 * refreshing the search controls.
 */
package de.zalrevan.pto.page

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import kotlinx.coroutines.flow.MutableStateFlow

internal class SearchInputWatcher(
    private val isSettingSearchInput: MutableStateFlow<Boolean>,
    private val fragment: EditPageFragment,
    private val searchInputClearButton: View,
    private val searchPrevButton: View,
    private val searchNextButton: View,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        // While isSettingSearchInput is true, the scroll request is skipped, but the controls
        // below are still refreshed.
        if (!isSettingSearchInput.value) {
            fragment.needsScrollToSearchMatch = true
        }
        // Runs after every change with the new text and the current isSearchMode value, so the
        // clear, previous and next buttons stay in step with the input.
        fragment.updateSearchMode(
            searchInputClearButton,
            searchPrevButton,
            searchNextButton,
            s,
            fragment.viewModel.searchViewModel.isSearchMode.value
        )
    }
}
