/*
 * Wraps one of several small actions as a no-argument function. classId picks the action, and
 * target is the object it works on. invoke casts target to the type the chosen case expects, so a
 * mismatched pair fails with ClassCastException. Results range from a new UriInspectorImpl or
 * view-model creation extras to null or Unit for actions run only for their effect.
 */
package de.zalrevan.pto

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.savedStateHandlesVM
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.savedstate.Recreator
import androidx.savedstate.SavedStateRegistryOwner

import de.zalrevan.pto.page.PreviewPageFragment
import de.zalrevan.pto.page.PtoPageContract
import de.zalrevan.pto.quicknotes.DefaultNoteWriter
import de.zalrevan.pto.quicknotes.QuickNoteActivity
import de.zalrevan.pto.quicknotes.QuickNoteViewModel
import de.zalrevan.pto.util.UriInspectorImpl

import kotlinx.coroutines.Dispatchers

class PtoApplicationLambda2(
    private val classId: Int,
    private val target: Any,
) : () -> Any? {
    /**
     * classId values 0 to 4 pick the first five cases. Any other value, including negatives, falls
     * to the last branch.
     */
    override fun invoke(): Any? = when (classId) {
        0 -> {
            (target as PtoApplication).run {
                UriInspectorImpl(
                    contentResolver = contentResolver,
                    asyncScheduler = Dispatchers.IO,
                )
            }
        }
        1 -> {
            (target as AppCompatActivity).reportFullyDrawn()
            // reportFullyDrawn gives no result, so null is returned.
            null
        }
        2 -> {
            (target as ViewModelStoreOwner).savedStateHandlesVM
        }
        3 -> {
            // Restores saved state once the owner's lifecycle allows it.
            val owner = target as SavedStateRegistryOwner
            owner.lifecycle.addObserver(Recreator(owner))
            Unit
        }
        4 -> {
            (target as PreviewPageFragment).run {
                // Copies the fragment's default extras and adds its currentDate under
                // CURRENT_DATE_KEY, leaving the defaults unchanged.
                val defaultViewModelCreationExtras = defaultViewModelCreationExtras
                MutableCreationExtras(defaultViewModelCreationExtras).apply {
                    set(PtoPageContract.CURRENT_DATE_KEY, currentDate)
                }
            }
        }
        else -> {
            (target as QuickNoteActivity).run {
                // Same pattern as case 4, adding a DefaultNoteWriter built on this activity under
                // FILE_ACCESSOR_KEY.
                val defaultViewModelCreationExtras = defaultViewModelCreationExtras
                MutableCreationExtras(defaultViewModelCreationExtras).apply {
                    set(QuickNoteViewModel.FILE_ACCESSOR_KEY, DefaultNoteWriter(this@run))
                }
            }
        }
    }
}
