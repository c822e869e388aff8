/*
 * Exercises search from the UI down to its text helpers. The first two tests open the search
 * fragment of MainActivity, type into its input and poll the SearchAdapter's list. They then open
 * a result and check that the pager shows that page with the match selected and highlighted. The
 * last two tests run TokenSpanInputSanitizer and SpanCycler directly on spanned text.
 */
package de.zalrevan.pto.search

import android.text.Selection
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.zalrevan.pto.MainActivity
import de.zalrevan.pto.PtoApplication
import de.zalrevan.pto.R
import de.zalrevan.pto.page.EditPageFragment
import de.zalrevan.pto.waitFor
import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private val app = RuntimeEnvironment.getApplication() as PtoApplication

    /**
     * Writes a page under filesDir at pages/yyyy/MM/dd.txt, creating the folders first.
     */
    private fun writePage(date: LocalDate, text: String) =
        File(app.filesDir, "pages/%04d/%02d/%02d.txt".format(date.year, date.monthValue, date.dayOfMonth))
            .apply { parentFile!!.mkdirs(); writeText(text) }

    @Test
    fun searchScreenListsTheMatchingPagesAndOpensOne() {
        writePage(LocalDate.of(2023, 3, 1), "apples and pears")
        writePage(LocalDate.of(2023, 3, 2), "only pears")
        writePage(LocalDate.of(2023, 3, 3), "more apples")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Opening with empty text shows the fragment tagged "search", and the test types into it
        // only once it is resumed.
        activity.openSearch(SpannableString(""))
        waitFor { activity.supportFragmentManager.findFragmentByTag("search")?.isResumed == true }
        val search = activity.supportFragmentManager.findFragmentByTag("search")!!
        search.requireView().findViewById<EditText>(R.id.searchInput).text.append("apples")
        val results = search.requireView().findViewById<RecyclerView>(R.id.results)
        val adapter = results.adapter as SearchAdapter
        waitFor { adapter.list.size == 2 }
        // Results come newest first, 3 March before 1 March, and the page with only pears is left
        // out.
        assertEquals(listOf(LocalDate.of(2023, 3, 3), LocalDate.of(2023, 3, 1)), adapter.list.map { it.date })

        // Opening the second result, 1 March, must switch the pager to that date with the match
        // "apples" at 0..6 selected.
        adapter.onSearchResultClick(adapter.list[1])
        waitFor {
            val pager = activity.supportFragmentManager.findFragmentByTag("pager")!!
            pager.childFragmentManager.fragments.filterIsInstance<EditPageFragment>()
                .any { it.isResumed && it.currentDate == LocalDate.of(2023, 3, 1) && it.editText?.selectionStart == 0 && it.editText?.selectionEnd == 6 }
        }
        // the page highlights the match of the search it was opened with
        val page = (activity.supportFragmentManager.findFragmentByTag("pager")!!.childFragmentManager.fragments)
            .filterIsInstance<EditPageFragment>().first { it.isResumed }
        // The highlight arrives asynchronously, so the test waits for a BackgroundColorSpan over
        // the first six characters.
        waitFor { page.editText!!.text!!.getSpans(0, 6, BackgroundColorSpan::class.java).isNotEmpty() }
    }

    @Test
    fun resultsStayWhileTheInputKeepsItsTokens() {
        writePage(LocalDate.of(2023, 3, 1), "apples")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Looks the search view up afresh on each call, after waiting for the fragment to be
        // resumed, because the fragment leaves and comes back during the test.
        val search = {
            waitFor { activity.supportFragmentManager.findFragmentByTag("search")?.isResumed == true }
            activity.supportFragmentManager.findFragmentByTag("search")!!.requireView()
        }
        val adapter = { search().findViewById<RecyclerView>(R.id.results).adapter as SearchAdapter }
        activity.openSearch(SpannableString(""))
        search().findViewById<EditText>(R.id.searchInput).text.append("apples")
        waitFor { adapter().list.size == 1 }
        // A trailing space leaves the tokens unchanged, and after half a second the result must
        // still be listed.
        search().findViewById<EditText>(R.id.searchInput).text.append(" ")
        val end = System.currentTimeMillis() + 500
        waitFor { System.currentTimeMillis() > end }
        assertEquals(1, adapter().list.size)

        // Opening a result leaves search. Reopening it with "apples " as initial text must search
        // again and list the page.
        adapter().onSearchResultClick(adapter().list[0])
        waitFor { activity.supportFragmentManager.findFragmentByTag("search")?.isResumed != true }
        activity.openSearch(SpannableString("apples "))
        waitFor { adapter().list.size == 1 }
    }

    @Test
    fun tokenSpanOverlappingThePreviousOneIsTrimmedToFollowIt() {
        val text = SpannableStringBuilder("abcdefgh")
        val second = BackgroundColorSpan(2)
        text.setSpan(BackgroundColorSpan(1), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        text.setSpan(second, 2, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Spans 0..4 and 2..6 overlap. The sanitizer trims the second to follow the first and
        // inserts spaces around it, giving "abcd ef gh" with the second span covering "ef".
        TokenSpanInputSanitizer {}.sanitizeText(text)
        assertEquals("abcd ef gh", text.toString())
        assertEquals("ef", text.substring(text.getSpanStart(second), text.getSpanEnd(second)))
    }

    @Test
    fun matchHighlightedByACyclerIsCycledByIt() {
        val cycler = SpanCycler()
        val view = TextView(app).apply { setText("apples", TextView.BufferType.EDITABLE) }
        // With 0..6 highlighted and the cursor placed at 3 inside it, cycleAtSelection must return
        // the value the test expects for that span.
        cycler.highlight(view, listOf(MatchRange(0, 6)))
        Selection.setSelection(view.editableText, 3)
        assertEquals(0x6055FF55, cycler.cycleAtSelection(view.editableText))
    }
}
