/*
 * Resolves the ViewModelStore or the default CreationExtras of a lazily created
 * ViewModelStoreOwner, chosen by classId: codes 2 and 5 give extras, and every other code gives
 * the store.
 */
package de.zalrevan.pto.page

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

internal class ViewModelStoreLambda(
    private val ownerDelegate: Lazy<*>,
    private val classId: Int,
) : () -> Any {
    override fun invoke(): Any {
        // classId selects which of the merged producer bodies runs
        return when (classId) {
            // Reading ownerDelegate.value creates the owner on first use; if it is not a
            // ViewModelStoreOwner, the cast throws ClassCastException.
            0 -> (ownerDelegate.value as ViewModelStoreOwner).viewModelStore
            1 -> (ownerDelegate.value as ViewModelStoreOwner).viewModelStore
            2 -> {
                val owner = ownerDelegate.value as ViewModelStoreOwner
                // If the owner doesn't implement HasDefaultViewModelProviderFactory, the safe cast
                // gives null and the result falls back to CreationExtras.Empty instead of failing.
                val factory = owner as? HasDefaultViewModelProviderFactory
                factory?.defaultViewModelCreationExtras ?: CreationExtras.Empty
            }
            3 -> (ownerDelegate.value as ViewModelStoreOwner).viewModelStore
            4 -> (ownerDelegate.value as ViewModelStoreOwner).viewModelStore
            5 -> {
                val owner = ownerDelegate.value as ViewModelStoreOwner
                val factory = owner as? HasDefaultViewModelProviderFactory
                factory?.defaultViewModelCreationExtras ?: CreationExtras.Empty
            }
            else -> (ownerDelegate.value as ViewModelStoreOwner).viewModelStore
        }
    }
}
