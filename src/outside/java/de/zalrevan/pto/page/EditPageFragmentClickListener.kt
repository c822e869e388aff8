/*
 * Handles clicks for many controls of the edit page, one instance per control, with classId
 * choosing the action. Actions launch coroutines, hand jobs to the text type presenter, undo or
 * redo, open the date picker, cancel a calendar query, or start the alarm screen. No branch keeps
 * state in the listener; everything lives in the fragment and its view models.
 */
package de.zalrevan.pto.page

import android.content.Intent
import android.view.View

import androidx.lifecycle.lifecycleScope

import de.zalrevan.pto.PtoApplicationOnCreate41
import de.zalrevan.pto.page.undo.HistoryCommand
import de.zalrevan.pto.reminder.AlarmActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class EditPageFragmentClickListener(
    private val fragment: EditPageFragment,
    private val classId: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (classId) {
            0 -> {
                // Launched in the view lifecycle scope, so this work stops when the fragment's
                // view is destroyed.
                fragment.viewLifecycleOwner.lifecycleScope.launch(block = PtoApplicationOnCreate41(fragment, null, 1))
            }
            // Before content loads, the click is ignored and the pending intent stays stored.
            1 -> if (fragment.isContentLoaded.value) {
                val pasteViewModel = fragment.pasteViewModel
                val intent = pasteViewModel.pasteIntent.value
                // Cleared after reading, so one paste intent is handled at most once.
                pasteViewModel.handle.set<Intent>("de.zalrevan.pto.page.PASTE_INTENT", null)
                // With no pending intent, nothing is launched.
                if (intent != null) {
                    // Uses the fragment's scope, not the view's, so handling is not cancelled when
                    // the view is destroyed.
                    fragment.lifecycleScope.launch(
                        Dispatchers.Default,
                        block = EditPageFragmentOnPageIntent1(intent, fragment, null)
                    )
                }
            }
            2 -> {
                val textTypePresenter = fragment.viewModel.textTypePresenter
                // Branches 2, 3 and 7 share one launcher and differ only in selector 0, 2 or 3.
                textTypePresenter.launchInteractionJob(TextTypePresenterOnTimeClick1(textTypePresenter, null, 0))
            }
            3 -> {
                val textTypePresenter = fragment.viewModel.textTypePresenter
                textTypePresenter.launchInteractionJob(TextTypePresenterOnTimeClick1(textTypePresenter, null, 2))
            }
            // Ids 4 and 5 send fixed history commands, and their results are ignored.
            4 -> fragment.viewModel.doHistoryCommand(HistoryCommand.Undo)
            5 -> fragment.viewModel.doHistoryCommand(HistoryCommand.Redo)
            6 -> {
                val textTypePresenter = fragment.viewModel.textTypePresenter
                // Link editing uses its own job class but the same presenter launcher.
                textTypePresenter.launchInteractionJob(TextTypePresenterEditSelectedLink1(textTypePresenter, null))
            }
            7 -> {
                val textTypePresenter = fragment.viewModel.textTypePresenter
                textTypePresenter.launchInteractionJob(TextTypePresenterOnTimeClick1(textTypePresenter, null, 3))
            }
            // The picker opens at the page's current date.
            8 -> fragment.showDatePagePicker(fragment.currentDate)
            9 -> {
                val calendarQueryViewModel = fragment.calendarQueryViewModel
                // Cancels with no cause, and a null query skips the call.
                calendarQueryViewModel.currentQuery?.cancel(null)
                // The flag is cleared even when no query was running.
                calendarQueryViewModel.isQuerying.value = false
            }
            else -> {
                // Any id above 9 opens the alarm screen.
                val context = fragment.requireContext()
                fragment.startActivity(Intent(context, AlarmActivity::class.java))
            }
        }
    }
}
