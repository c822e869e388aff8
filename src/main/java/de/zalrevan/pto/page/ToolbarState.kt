/*
 * Derives the bottom bar's button states from the text types under the cursor.
 */
package de.zalrevan.pto.page

import androidx.annotation.DrawableRes
import de.zalrevan.pto.R
import de.zalrevan.pto.page.content.LinkType
import de.zalrevan.pto.page.content.TextType

/** Which editing buttons the bottom bar shows for the text under the cursor. */
data class ToolbarState(
    val timeButtonState: TimeButtonState,
    val isEditLinkButtonVisible: Boolean,
    val isOpenLinkButtonVisible: Boolean,
    val isEventButtonVisible: Boolean,
) {
    companion object {
        /**
         * Example: a list holding a Time gives Edit with no link buttons; an empty list gives
         * Insert with both link buttons hidden and the event button shown. This factory never
         * picks Gone and always shows the event button.
         */
        fun of(textTypes: List<TextType>) = ToolbarState(
            timeButtonState = if (textTypes.any { it is TextType.Time }) TimeButtonState.Edit else TimeButtonState.Insert,
            isEditLinkButtonVisible = textTypes.any { it is TextType.Link || it is TextType.Selection },
            isOpenLinkButtonVisible = textTypes.any { it is LinkType },
            isEventButtonVisible = true,
        )
    }
}

/** The time button inserts a time, or edits the time under the cursor. */
enum class TimeButtonState(val isVisible: Boolean, @DrawableRes val imageResource: Int) {
    Gone(false, 0),
    Insert(true, R.drawable.ic_add_time),
    Edit(true, R.drawable.ic_edit_time),
}
