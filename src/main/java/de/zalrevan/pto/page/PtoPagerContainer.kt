/*
 * Declares the pager's date picker callback and a page's three focus levels during drags.
 */
package de.zalrevan.pto.page

import java.time.LocalDate

/** What a page asks of the pager that holds it. */
interface PtoPagerContainer {
    fun showDatePagePicker(date: LocalDate)
}

/** How much a page takes part while the pager is dragged. */
object PreemptiveFocusHandler {
    enum class Focus { UNFOCUSED, PEEK, FOCUSED }
}
