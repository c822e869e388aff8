/*
 * Handles the search match buttons. Each gives the page editor focus and jumps to the closest
 * match in the current match list, in the direction chosen by classId.
 */
package de.zalrevan.pto.page

import android.view.View

class SearchMatchButtonListener(
    private val editText: PtoPageEditText,
    private val fragment: EditPageFragment,
    private val classId: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (classId) {
            0 -> {
                // Focus is requested before scrolling. Id 0 searches forward, any other id
                // backward.
                editText.requestFocus()
                fragment.scrollToClosestMatch(editText, fragment.viewModel.searchMatches.value, forward = true)
            }
            else -> {
                editText.requestFocus()
                fragment.scrollToClosestMatch(editText, fragment.viewModel.searchMatches.value, backward = true)
            }
        }
    }
}
