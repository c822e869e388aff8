/*
 * Exercises CustomDatePickerDialog and its DatePickerView under Robolectric. showDialog builds and
 * shows a dialog with one decorator that gives the listed days the shared marked drawable, and it
 * records every confirmed date in picked. The tests then reach day cells through calendar(). After
 * anything that posts work, they idle the main looper so the grid is final before they assert. The
 * checks cover grid layout and decoration, the OK and double-tap confirmation paths, and restoring
 * the month drop-down from saved view state.
 */
package de.zalrevan.datepicker

import android.app.Application
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.Parcelable
import android.util.SparseArray
import androidx.appcompat.R
import org.robolectric.RuntimeEnvironment
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CustomDatePickerDialogTest {
    /**
     * One drawable instance is shared by the decorator and the assertions, so assertSame can tell
     * a decorated cell from any other background.
     */
    private val marked = ColorDrawable(0xff2e7d32.toInt())
    /**
     * Collects every date passed to the dialog callback, in order; the second test asserts on its
     * whole contents across two dialogs.
     */
    private val picked = mutableListOf<LocalDate>()

    private fun showDialog(start: LocalDate, vararg markedDays: LocalDate): CustomDatePickerDialog {
        val context = RuntimeEnvironment.getApplication()
        // An AppCompat theme is set on the context before the dialog is built, because AppCompat
        // views require one.
        context.setTheme(R.style.Theme_AppCompat_DayNight)
        val decorator = object : DayDecorator {
            // Returns a background only for the listed days and null for every other date, which
            // leaves those cells undecorated.
            override suspend fun decorate(date: LocalDate) = if (date in markedDays) Decoration.Background(marked) else null
        }
        return CustomDatePickerDialog(context, { picked += it }, start, listOf(decorator), emptyList(),
            DateTimeFormatter.ISO_LOCAL_DATE).also {
            it.show()
            // Showing the dialog posts layout and decoration work; idling the main looper runs it,
            // so callers see a finished grid.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * The calendar id comes from the app module's R class, because the R imported in this file is
     * AppCompat's.
     */
    private fun CustomDatePickerDialog.calendar() = findViewById<DatePickerView>(de.zalrevan.pto.R.id.calendar)!!

    @Test
    fun monthGridStartsOnMondayAndDecoratesDays() {
        val start = LocalDate.of(2024, 5, 15)  // May 2024 starts on a Wednesday
        val calendar = showDialog(start, LocalDate.of(2024, 5, 20)).calendar()
        val first = calendar.getDayOfMonthView(LocalDate.of(2024, 5, 1))!!
        assertEquals("1", first.text.toString())
        // The calendar's third child holds the week rows. In the first row, with weeks starting on
        // Monday, index 0 is Monday, 1 is Tuesday and 2 is Wednesday, so that cell must be the one
        // for the 1st.
        assertSame(first, (calendar.getChildAt(2) as android.view.ViewGroup).let { rows ->
            (rows.getChildAt(0) as android.view.ViewGroup).getChildAt(2)
        })
        // Checked by identity, not equality: the 20th carries the very drawable the decorator
        // returned, and its neighbour does not.
        assertSame(marked, calendar.getDayOfMonthView(LocalDate.of(2024, 5, 20))!!.background)
        assertNotSame(marked, calendar.getDayOfMonthView(LocalDate.of(2024, 5, 21))!!.background)

        // with Sunday first, May 1st moves one cell on, under its weekday
        calendar.firstDayOfWeek = DayOfWeek.SUNDAY
        assertEquals("1", calendar.getDayOfMonthView(LocalDate.of(2024, 5, 1))!!.text.toString())
        // Monday is restored so the month change below is checked with the Monday layout.
        calendar.firstDayOfWeek = DayOfWeek.MONDAY

        // moving to another month rebinds the cells: the decoration does not stay on the reused cell
        calendar.goToMonth(YearMonth.of(2024, 6))
        // The rebinding after goToMonth is posted, so the looper is idled before the same day
        // number is checked in the next month.
        shadowOf(Looper.getMainLooper()).idle()
        assertNotSame(marked, calendar.getDayOfMonthView(LocalDate.of(2024, 6, 20))!!.background)
    }

    @Test
    fun okGivesTheStartDateUntilADayIsPickedAndASecondTapConfirms() {
        val start = LocalDate.of(2024, 5, 15)
        val dialog = showDialog(start)
        // With no day tapped, OK reports the start date the dialog was opened with.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(start), picked)

        // A second dialog is opened for the tap path; picked keeps the entry from the first.
        val again = showDialog(start)
        val day = again.calendar().getDayOfMonthView(LocalDate.of(2024, 5, 3))!!
        // The first tap only selects the day; the callback has not fired yet.
        day.performClick()
        assertEquals(LocalDate.of(2024, 5, 3), again.calendar().selectedDate)
        // Tapping the already selected day confirms it, and it is appended after the start date
        // from the OK path.
        day.performClick()
        assertEquals(listOf(start, LocalDate.of(2024, 5, 3)), picked)
    }

    @Test
    fun monthListRestoredOpenStaysClosedOnceDismissed() {
        val calendar = showDialog(LocalDate.of(2024, 5, 15)).calendar()
        // The hierarchy is saved, the drop-down flag is set in the calendar's copyable SavedState,
        // and the state is restored, which imitates a restore with the month list open.
        val states = SparseArray<Parcelable>()
        calendar.saveHierarchyState(states)
        states.put(calendar.id, (states[calendar.id] as DatePickerView.SavedState).copy(isYearMonthDropDownShown = true))
        calendar.restoreHierarchyState(states)
        // Requests a layout and then advances the main looper by 100 ms, so posted or delayed work
        // from that pass runs.
        val layout = { calendar.requestLayout(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        layout()
        // The most recently created popup window in the application is taken to be the month list.
        val monthList = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertTrue(monthList.isShowing)
        monthList.dismiss()
        // A later layout must not reopen the list: the restored flag applies once, not on every
        // pass.
        layout()
        assertFalse(monthList.isShowing)
    }
}
