/*
 * Each case carries what its handler needs: text types for the link editor, a time, an event, a
 * date, a URI or clipboard text; InsertTime needs nothing.
 */
package de.zalrevan.pto.page

import android.net.Uri
import de.zalrevan.pto.page.content.TextType
import java.time.LocalDate

/** What the page starts for the text under the cursor; EditPageFragmentStartEventCollector does it. */
sealed class StartEvent {
    data class LinkEditor(val textTypes: List<TextType>) : StartEvent()
    data class TimeEditor(val type: TextType.Time) : StartEvent()
    data class EventEditor(val event: TextType.Event) : StartEvent()
    data class Date(val date: LocalDate) : StartEvent()
    data class Link(val uri: Uri) : StartEvent()
    data object InsertTime : StartEvent()
    data class SetClipboardText(val text: String) : StartEvent()
}
