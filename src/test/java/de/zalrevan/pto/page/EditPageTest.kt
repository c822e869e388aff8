/*
 * Drives MainActivity end to end through its pager of EditPageFragment pages. It covers opening
 * today's page, saving typed text, the cursor position on open, undo and redo, opening a day by
 * intent, the date picker from the title, and the previous-day hints. Page files are written
 * before the activity starts. Each check reaches the live page through the pager fragment's child
 * fragments, waiting until one is resumed and its content has loaded, because loading finishes
 * only after setup returns.
 */
package de.zalrevan.pto.page

import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import de.zalrevan.pto.MainActivity
import de.zalrevan.pto.PtoApplication
import de.zalrevan.pto.R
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
class EditPageTest {
    private val app = RuntimeEnvironment.getApplication() as PtoApplication

    private fun pageFile(date: LocalDate) =
        File(app.filesDir, "pages/%04d/%02d/%02d.txt".format(date.year, date.monthValue, date.dayOfMonth))

    /**
     * The pager holds several pages as child fragments; only the resumed one is on screen, and it
     * is returned once its content has loaded.
     */
    private fun MainActivity.currentPage(): EditPageFragment {
        val pager = supportFragmentManager.findFragmentByTag("pager")!!
        var page: EditPageFragment? = null
        waitFor {
            // Looked up again on each try, since the resumed page can change while waiting.
            page = pager.childFragmentManager.fragments.filterIsInstance<EditPageFragment>().firstOrNull { it.isResumed }
            page?.isContentLoaded?.value == true
        }
        return page!!
    }

    @Test
    fun appStartsOnTodaysPageAndTypingIsSavedToItsFile() {
        val today = LocalDate.now()
        pageFile(today).apply { parentFile!!.mkdirs(); writeText("first line") }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val page = activity.currentPage()
        assertEquals(today, page.currentDate)
        val editText = page.editText!!
        assertEquals("first line", editText.text.toString())
        // The title starts with the ISO form that LocalDate.toString gives.
        waitFor { page.requireView().findViewById<TextView>(R.id.toolbarTitle).text.startsWith(today.toString()) }

        editText.text!!.append("\nsecond line")
        // Saves right away instead of waiting for the model's own save timing.
        page.viewModel.triggerSave()
        // The append kept the file's text, so the file must hold both lines joined by the newline.
        waitFor { pageFile(today).readText() == "first line\nsecond line" }
    }

    @Test
    fun pageOpensWithTheCursorAtTheEndOfItsText() {
        pageFile(LocalDate.now()).apply { parentFile!!.mkdirs(); writeText("call AnnPlan:") }
        val editText = Robolectric.buildActivity(MainActivity::class.java).setup().get().currentPage().editText!!
        // The file text is 13 characters long, so selectionStart 13 puts the cursor after its last
        // character.
        assertEquals(13, editText.selectionStart)
    }

    @Test
    fun undoAndRedoWithTheButtonsAndTheKeys() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val page = activity.currentPage()
        val editText = page.editText!!
        editText.text!!.append("one")
        // The model is awaited after each append, so both states have reached it before undo is
        // used.
        waitFor { page.viewModel.content.value?.text == "one" }
        editText.text!!.append(" two")
        waitFor { page.viewModel.content.value?.text == "one two" }

        val bar = page.requireView()
        // The undo button exists only once the page's action bar has been built.
        waitFor { bar.findViewById<View>(R.id.undoButton) != null }
        bar.findViewById<View>(R.id.undoButton).performClick()
        waitFor { editText.text.toString() == "one" }
        bar.findViewById<View>(R.id.redoButton).performClick()
        waitFor { editText.text.toString() == "one two" }

        // Ctrl+Z and Ctrl+Y, sent as key-down events to the editor, must act like the undo and
        // redo buttons.
        editText.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z, 0, KeyEvent.META_CTRL_ON))
        waitFor { editText.text.toString() == "one" }
        editText.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Y, 0, KeyEvent.META_CTRL_ON))
        waitFor { editText.text.toString() == "one two" }
    }

    @Test
    fun showPageIntentOpensTheDayItNames() {
        val date = LocalDate.of(2023, 2, 1)
        pageFile(date).apply { parentFile!!.mkdirs(); writeText("that day") }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.currentPage()
        // Handing the page intent to checkPagerIntent must move the pager to the day the intent
        // names.
        activity.checkPagerIntent(MainActivity.createPageIntent(activity, date))
        // While the pager changes page, currentPage can throw, and that counts as not there yet.
        waitFor { runCatching { activity.currentPage().currentDate == date }.getOrDefault(false) }
        assertEquals("that day", activity.currentPage().editText!!.text.toString())
    }
}

/**
 * Navigation between days: the title's date picker, and the hints taken from neighbouring pages.
 */
@RunWith(RobolectricTestRunner::class)
class PageNavigationTest {
    private val app = RuntimeEnvironment.getApplication() as PtoApplication

    private fun writePage(date: LocalDate, text: String) =
        File(app.filesDir, "pages/%04d/%02d/%02d.txt".format(date.year, date.monthValue, date.dayOfMonth))
            .apply { parentFile!!.mkdirs(); writeText(text) }

    /**
     * Returns null instead of waiting, so callers wrap it in waitFor themselves.
     */
    private fun MainActivity.resumedPage(): EditPageFragment? =
        supportFragmentManager.findFragmentByTag("pager")!!.childFragmentManager.fragments
            .filterIsInstance<EditPageFragment>().firstOrNull { it.isResumed && it.isContentLoaded.value }

    @Test
    fun datePickerFromTheTitleMarksPagesAndOpensTheChosenDay() {
        val today = LocalDate.now()
        // Picks a different day of the current month, the 1st, or the 2nd when today is the 1st,
        // so the day is in the same month as today.
        val other = today.withDayOfMonth(if (today.dayOfMonth == 1) 2 else 1)
        writePage(other, "another day")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { activity.resumedPage() != null }
        val page = activity.resumedPage()!!
        page.requireView().findViewById<TextView>(R.id.toolbarTitle).performClick()
        val pager = activity.supportFragmentManager.findFragmentByTag("pager")!!
        waitFor { pager.childFragmentManager.findFragmentByTag("datePicker") != null }
        val picker = pager.childFragmentManager.findFragmentByTag("datePicker") as DatePickerDialogFragment
        val calendar = picker.requireDialog().findViewById<de.zalrevan.datepicker.DatePickerView>(R.id.calendar)!!
        // Compared by constantState, because each getDrawable call returns a new drawable that
        // shares the same state.
        val marked = app.getDrawable(R.drawable.pto_datepicker_day_background_entry_nocurrent)!!.constantState
        waitFor { calendar.getDayOfMonthView(other)?.background?.constantState == marked }

        // Selecting through the fragment's handler skips the taps the dialog itself would need.
        picker.handleDateSelection(other)
        waitFor { activity.resumedPage()?.currentDate == other }
        assertEquals("another day", activity.resumedPage()!!.editText!!.text.toString())
    }

    @Test
    fun hintsShowTheNeighbouringPages() {
        val today = LocalDate.now()
        // The hint must skip the leading empty line and show only the first line with text, not
        // the line after it.
        writePage(today.minusDays(1), "\nyesterday's first line\nmore")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { activity.resumedPage() != null }
        val hint = activity.resumedPage()!!.requireView().findViewById<TextView>(R.id.prevHintsText)
        waitFor { hint.text.toString() == "yesterday's first line" && hint.visibility == View.VISIBLE }
        // touching the page hides the hints
        val page = activity.resumedPage()!!.requireView().findViewById<View>(R.id.scrollBlockingLayout)
        // Dispatched at half the layout's height, so the touch lands inside the page area.
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, page.height / 2f, 0))
        waitFor { hint.visibility == View.GONE }
    }
}
