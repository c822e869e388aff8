package de.zalrevan.pto.page

import android.content.Intent
import android.text.Editable
import androidx.core.content.IntentCompat
import de.zalrevan.pto.page.media.MarkdownMediaIntentHandler
import de.zalrevan.pto.reminder.ReminderParser
import de.zalrevan.pto.util.showSoftInput
import java.time.LocalDate
import java.time.LocalTime

/** Applies search input and text selection extras of an intent to the editor. */
class HandleIntentAction(val fragment: EditPageFragment, val intent: Intent) : () -> Unit {
    override fun invoke() {
        val searchText = intent.getCharSequenceExtra("de.zalrevan.pto.SEARCH_INPUT")
        if (searchText != null) {
            fragment.editorSearchViewModel.searchInput.value = searchText
            fragment.ensureBottomBarCreated()
            fragment.searchInputHelper!!.setSearchInput(searchText)
            fragment.viewModel.setSearchMode(true)
        }
        // A reminder time selection takes precedence, and the TEXT_SELECTION extras are read only
        // when it is absent.
        val reminderSelection =
            IntentCompat.getSerializableExtra(intent, "de.zalrevan.pto.REMINDER_TEXT_SELECTION", LocalTime::class.java)
        if (reminderSelection != null) {
            // When no offset matches the time, the current selection is left unchanged.
            val offset = ReminderParser.indexOfEventByTime(fragment.editText!!.text!!, reminderSelection)
            if (offset != null) {
                fragment.editText!!.setSelection(offset)
            }
        } else {
            var selectionStart = intent.getIntExtra("de.zalrevan.pto.TEXT_SELECTION", -1)
            if (selectionStart >= 0) {
                // An explicit selection replaces scrolling to the search match.
                fragment.needsScrollToSearchMatch = false
                val textLen = fragment.editText!!.text!!.length
                // Start is clamped to the text length, and the end is coerced into start..textLen.
                // For example, start 50 and end -1 in a 30-character text give a cursor at 30..30.
                if (selectionStart > textLen) selectionStart = textLen
                val selectionEnd = intent.getIntExtra("de.zalrevan.pto.TEXT_SELECTION_END", -1)
                // The end is sent inclusive (see createPageIntent), so the selection ends after it.
                fragment.editText!!.setSelection(
                    selectionStart,
                    (selectionEnd + 1).coerceIn(selectionStart, textLen)
                )
                // This compares the unclamped end, so a missing end (-1) also shows the keyboard.
                if (selectionEnd != selectionStart) {
                    fragment.editText!!.showSoftInput()
                }
            }
        }
    }
}

/** Replaces the current selection with the given links, one per line. */
class InsertLinksAction(val fragment: EditPageFragment, val links: List<MarkdownMediaIntentHandler.Link>) : () -> Editable {
    override fun invoke(): Editable {
        // Every link ends with a newline, the last one included, and an empty list just deletes
        // the selection.
        return fragment.editText!!.text!!.replace(
            fragment.editText!!.selectionStart,
            fragment.editText!!.selectionEnd,
            links.joinToString("") { "${it.text}\n" }
        )
    }
}

/** Forwards a picked date to the dialog. */
class DateSelectionAction(
    val fragment: DatePickerDialogFragment, val date: LocalDate
) : () -> Unit {
    override fun invoke() {
        fragment.handleDateSelection(date)
    }
}
