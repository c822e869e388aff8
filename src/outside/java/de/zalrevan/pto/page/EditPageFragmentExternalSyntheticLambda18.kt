package de.zalrevan.pto.page

import android.view.View

class EditPageFragmentExternalSyntheticLambda18(
    private val editText: PtoPageEditText,
    private val fragment: EditPageFragment,
    private val arity: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (arity) {
            0 -> {
                // Focus is requested before scrolling. Arity 0 searches forward, any other arity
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
