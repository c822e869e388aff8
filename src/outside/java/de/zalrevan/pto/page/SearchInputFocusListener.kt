/*
 * Stores the sanitized search text in the search view model when the search field loses focus, so
 * leaving the field keeps what was typed.
 */
package de.zalrevan.pto.page

import android.view.View

import de.zalrevan.pto.search.SearchInputHelper

class SearchInputFocusListener(
    private val fragment: EditPageFragment,
    private val searchInputHelper: SearchInputHelper
) : View.OnFocusChangeListener {
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        // Input is committed only when the field loses focus.
        if (!hasFocus) {
            fragment.editorSearchViewModel.searchInput.value = searchInputHelper.sanitizedSearchInputText
        }
    }
}
