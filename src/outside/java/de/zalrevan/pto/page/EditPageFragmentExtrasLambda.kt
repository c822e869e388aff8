/*
 * Supplies creation extras for the fragment's view models, or hides file hints when the id is 1.
 * Each extras call builds a new MutableCreationExtras that starts from the fragment's defaults and
 * adds the page date.
 */
package de.zalrevan.pto.page

import androidx.lifecycle.viewmodel.MutableCreationExtras

/**
 * Dispatches on classId. Only id 1 has a side effect and yields Unit; the others build creation
 * extras.
 */
class EditPageFragmentExtrasLambda(
    private val fragment: EditPageFragment,
    private val classId: Int
) : () -> Any? {
    override operator fun invoke(): Any? =
        when (classId) {
            // Id 0 also passes the search view model. Any id other than 0 and 1 passes only
            // the current date.
            0 -> {
                val extras = MutableCreationExtras(fragment.defaultViewModelCreationExtras)
                extras[EditPageViewModel.SEARCH_VM_KEY] = fragment.editorSearchViewModel
                extras[PtoPageContract.CURRENT_DATE_KEY] = fragment.currentDate
                extras
            }
            1 -> {
                // Called only for its effect; the Unit result carries nothing.
                fragment.fileHintsViewModel.triggerHide()
                Unit
            }
            else -> {
                val extras = MutableCreationExtras(fragment.defaultViewModelCreationExtras)
                extras[PtoPageContract.CURRENT_DATE_KEY] = fragment.currentDate
                extras
            }
        }
}
