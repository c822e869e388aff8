/*
 * Switches the bottom toolbar between its normal and search groups and passes the search mode on
 * to the fragment. While the search input is being set, the normal group stays shown even in
 * search mode.
 */
package de.zalrevan.pto.page

import android.view.View
import android.widget.EditText

import androidx.constraintlayout.widget.Group
import androidx.core.view.isVisible

internal class SearchToolbarTransform(
    val fragment: EditPageFragment,
    val normalToolbarGroup: Group,
    val searchToolbarGroup: Group,
    val searchInputClearButton: View,
    val searchPrevButton: View,
    val searchNextButton: View,
    val searchInput: EditText,
) {
    fun transform(mode: Boolean, isSettingInput: Boolean) {
        normalToolbarGroup.isVisible = !mode || isSettingInput
        searchToolbarGroup.isVisible = mode && !isSettingInput
        // Receives the raw mode, so the fragment still sees search mode while isSettingInput keeps
        // the normal group visible.
        fragment.updateSearchMode(
            searchInputClearButton,
            searchPrevButton,
            searchNextButton,
            searchInput.text,
            mode,
        )
    }
}
