/*
 * Shows date-sorted file search results in a RecyclerView, with an optional header row for today
 * placed at todayIndex. Adapter positions at or after that index are shifted back by one to reach
 * list entries, both when binding and when handling clicks. Each result row shows the formatted
 * date, and the result text with its matches in bold. That text is built in one reused
 * SpannableStringBuilder.
 */
package de.zalrevan.pto.search

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import de.zalrevan.pto.R
import de.zalrevan.pto.util.PAGE_ISO_DATE_FORMATTER

import java.time.LocalDate
import java.time.format.DateTimeFormatter

class SearchAdapter : RecyclerView.Adapter<SearchAdapter.Holder>() {
    companion object {
        /**
         * Gives the position of the today header: the index of a result dated today or the
         * insertion point for today, or -1 when every result lies on one side of today. Example:
         * dates [5th, 4th, 2nd] with today the 3rd gives insertion point 2, so the header goes
         * before the 2nd.
         */
        fun findTodayIndex(list: ArrayList<FileSearchResult>, today: LocalDate, startIndex: Int): Int {
            // results are sorted by date, newest first
            val isToday = !list.isEmpty() && list.first().date > today && list.last().date <= today
            return if (isToday) {
                val index = list.binarySearch(fromIndex = startIndex, toIndex = list.size) {
                    // The comparison is reversed to match the descending list: a newer date gives
                    // a negative value, so the search moves right.
                    today.compareTo(it.date)
                }
                val insertIndex = if (index < 0) -index - 1 else index
                if (insertIndex >= 1 && insertIndex < list.size) insertIndex else -1
            } else -1
        }
    }

    var onSearchResultClick: (FileSearchResult) -> Unit = {}
    val list = ArrayList<FileSearchResult>()
    /**
     * One builder and a growing pool of bold spans are reused across binds; span i is reattached
     * for match i of each row.
     */
    private val ssb = SpannableStringBuilder()
    private val matchStyleSpans = ArrayList<StyleSpan>()
    /**
     * -1 means no header row; any other value is the header's adapter position and adds one to the
     * item count.
     */
    var todayIndex: Int = -1
    var clickedResultDate: LocalDate? = null
    var dateFormatter: DateTimeFormatter = PAGE_ISO_DATE_FORMATTER
    var today: LocalDate = LocalDate.now()

    override fun getItemCount(): Int = list.size + if (todayIndex >= 0) 1 else 0
    override fun getItemViewType(position: Int): Int = if (position == todayIndex) 2 else 1

    override fun onBindViewHolder(holder: Holder, position: Int) {
        when (holder) {
            is ResultHolder -> {
                // Example: with todayIndex 2, position 3 reads list[2], while positions 0 and 1
                // read the list directly.
                val i = if (todayIndex >= 0 && position >= todayIndex) {
                    position - 1
                } else {
                    position
                }
                val searchResult = list[i]
                holder.titleTextView.text = dateFormatter.format(searchResult.date)
                val contentTextView = holder.contentTextView
                // Removes bold ranges left over from the previously bound result before the new
                // text goes in.
                ssb.clearSpans()
                val contentText = searchResult.text
                ssb.replace(0, ssb.length, contentText)
                for ((i, match: SearchMatch) in searchResult.matches.withIndex()) {
                    val from = match.textOffset
                    // Clamps the match end to the text length and skips empty ranges; offset 8,
                    // length 5 on a 10-character text bolds 8 to 10.
                    val to = (from + match.length).coerceAtMost(ssb.length)
                    if (from < to) {
                        // Grows the pool until a span exists for index i.
                        while (i > matchStyleSpans.size - 1) {
                            matchStyleSpans.add(StyleSpan(Typeface.BOLD))
                        }
                        ssb.setSpan(matchStyleSpans[i], from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
                contentTextView.text = ssb
                // Marks the row whose date equals the last clicked result's date.
                holder.itemView.isActivated = searchResult.date == clickedResultDate
            }
            is TodayHolder -> {
                // nothing to do
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            1 -> { // Result
                val itemView = inflater.inflate(R.layout.row_search_result, parent, false)
                val holder = ResultHolder(itemView)
                itemView.setOnClickListener {
                    // Reads the position at click time because rows may have moved since binding,
                    // then applies the same header shift as binding.
                    val currPosition = holder.bindingAdapterPosition
                    if (currPosition != RecyclerView.NO_POSITION) {
                        val position = if (todayIndex >= 0 && currPosition >= todayIndex) {
                            currPosition - 1
                        } else {
                            currPosition
                        }
                        if (position >= 0 && position < list.size) {
                            onSearchResultClick(list[position])
                        }
                    }
                }
                holder
            }
            2 -> { // Date header for today
                val itemView = inflater.inflate(R.layout.row_search_today, parent, false)
                TodayHolder(itemView)
            }
            else -> throw IllegalArgumentException("invalid viewType value")
        }
    }

    sealed class Holder(view: View) : RecyclerView.ViewHolder(view)

    class ResultHolder(view: View) : Holder(view) {
        val titleTextView: TextView = view.findViewById(R.id.title)
        val contentTextView: TextView = view.findViewById(R.id.content)
    }

    class TodayHolder(view: View) : Holder(view)
}
