/*
 * Handles long presses on edit page controls by classId. Id 0 hands a time interaction to the text
 * type presenter, and any other id shows a reminder status message. Both branches consume the
 * press.
 */
package de.zalrevan.pto.page

import android.view.View

import de.zalrevan.pto.R

import kotlin.time.DurationUnit
import kotlin.time.toDuration

class EditPageFragmentLongClickListener(
    private val fragment: EditPageFragment,
    private val classId: Int
) : View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        return when (classId) {
            0 -> {
                val textTypePresenter = fragment.viewModel.textTypePresenter
                // This uses selector 1, next to the 0, 2 and 3 used by the click listener.
                textTypePresenter.launchInteractionJob(TextTypePresenterOnTimeClick1(textTypePresenter, null, 1))
                // Returning true consumes the long press, so no click follows.
                true
            }
            else -> {
                val snackBar = fragment.snackBar
                // With no snack bar, nothing is shown but the press is still consumed. The message
                // stays three seconds.
                if (snackBar != null) {
                    val string = fragment.getString(R.string.reminder_status_foreground)
                    snackBar.showText(string, 3.toDuration(DurationUnit.SECONDS))
                }
                true
            }
        }
    }
}
