/*
 * Returns either the edit page fragment itself or its host activity's ViewModelStore or default
 * CreationExtras, chosen by classId, as a no-argument producer for view-model lookup.
 */
package de.zalrevan.pto.page

internal class FragmentViewModelLambda(
    private val fragment: EditPageFragment,
    private val classId: Int,
) : () -> Any {
    /**
     * Codes 1 to 4 call requireActivity, which throws IllegalStateException when the fragment is
     * not attached; codes 0, 5 and unknown codes return the fragment without that check.
     */
    override fun invoke(): Any {
        // classId selects which of the merged producer bodies runs
        return when (classId) {
            0 -> fragment
            1 -> fragment.requireActivity().viewModelStore
            2 -> fragment.requireActivity().defaultViewModelCreationExtras
            3 -> fragment.requireActivity().viewModelStore
            4 -> fragment.requireActivity().defaultViewModelCreationExtras
            5 -> fragment
            else -> fragment
        }
    }
}
