/*
 * Exercises the editor's action buttons and dialogs on today's page: link editing, the time button
 * and its drag gesture, event editing, pasting shared text, font size, and the calendar query
 * thread. openToday writes today's file, starts MainActivity, optionally with an intent, and keeps
 * its ActivityController so a test can later take the activity through destruction. It returns the
 * resumed page only once the content has loaded and the action bar is ready. Dialogs are found by
 * tag in the page's child fragment manager once they appear.
 */
package de.zalrevan.pto.page

import android.content.Intent
import android.text.Selection
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.EditText
import androidx.core.content.edit
import de.zalrevan.pto.MainActivity
import de.zalrevan.pto.PtoApplication
import de.zalrevan.pto.R
import de.zalrevan.pto.page.content.LinkEditDialogFragment
import de.zalrevan.pto.page.content.TimePickerDialogFragment
import de.zalrevan.pto.reminder.EventEditDialogFragment
import de.zalrevan.pto.waitFor
import java.io.File
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZonedDateTime
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class EditorActionsTest {
    private val app = RuntimeEnvironment.getApplication() as PtoApplication
    /**
     * Set by openToday and kept so that calendarQueryThreadEndsWithItsScreen can pause, stop and
     * destroy the same activity.
     */
    private lateinit var controller: ActivityController<MainActivity>

    private fun openToday(text: String, intent: Intent? = null): EditPageFragment {
        val today = LocalDate.now()
        File(app.filesDir, "pages/%04d/%02d/%02d.txt".format(today.year, today.monthValue, today.dayOfMonth))
            .apply { parentFile!!.mkdirs(); writeText(text) }
        controller = if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
        else Robolectric.buildActivity(MainActivity::class.java, intent)
        val activity = controller.setup().get()
        val pager = activity.supportFragmentManager.findFragmentByTag("pager")!!
        var page: EditPageFragment? = null
        waitFor {
            page = pager.childFragmentManager.fragments.filterIsInstance<EditPageFragment>().firstOrNull { it.isResumed }
            // The undo button's presence shows the action bar is built, which the button-driven
            // tests need.
            page?.isContentLoaded?.value == true && page!!.view?.findViewById<View>(R.id.undoButton) != null
        }
        return page!!
    }

    /**
     * Reified, so the cast to the expected dialog type happens here; a wrong type fails with a
     * ClassCastException.
     */
    private inline fun <reified T> EditPageFragment.dialog(tag: String): T {
        waitFor { childFragmentManager.findFragmentByTag(tag) != null }
        return childFragmentManager.findFragmentByTag(tag) as T
    }

    @Test
    fun linkUnderTheCursorIsEditedInItsDialog() {
        val page = openToday("see [docs](https://a.example) now")
        // Offset 7 is inside the bracketed label, whose bracket is at 4, so the whole link around
        // the cursor is found.
        page.viewModel.editLinkAt(7)
        val dialog = page.dialog<LinkEditDialogFragment>("linkEdit")
        waitFor { dialog.linkInput?.text.toString() == "https://a.example" }
        // Both fields are changed, and saveLink writes them back in the label-in-brackets,
        // URL-in-parentheses form.
        dialog.textInput!!.setText("manual")
        dialog.linkInput!!.setText("https://b.example")
        dialog.saveLink()
        waitFor { page.editText!!.text.toString() == "see [manual](https://b.example) now" }
    }

    @Test
    fun timeUnderTheCursorIsChangedWithThePicker() {
        val page = openToday("9:30 standup")
        // Offset 1 sits inside the time at the start of the line, so that time is what the button
        // acts on.
        page.editText!!.setSelection(1)
        // Text types are recognized asynchronously, and the button's action depends on them.
        waitFor { page.viewModel.textTypePresenter.textTypes.value.isNotEmpty() }
        page.requireView().findViewById<View>(R.id.addTimeButton).performClick()
        // The new time is written with two hour digits and replaces the old one whole.
        page.dialog<TimePickerDialogFragment>("timePicker").finishWithTime(LocalTime.of(10, 5))
        waitFor { page.editText!!.text.toString() == "10:05 standup" }
    }

    @Test
    fun timeButtonReplacesASelectionMadeBackwards() {
        val page = openToday("call Ann later")
        // Anchor 14 and focus 9 select the last word backwards, so the selection's start is
        // greater than its end.
        Selection.setSelection(page.editText!!.text!!, 14, 9)
        page.requireView().findViewById<View>(R.id.addTimeButton).performClick()
        waitFor { !page.editText!!.text.toString().endsWith("later") }
        // Only the selected word is replaced; the text before it stays as it was.
        assertTrue(page.editText!!.text.toString().startsWith("call Ann "))
    }

    @Test
    fun calendarQueryThreadEndsWithItsScreen() {
        val page = openToday("")
        // Counts the live threads named CalendarQuery.
        val queryThreads = { Thread.getAllStackTraces().keys.count { it.name == "CalendarQuery" && it.isAlive } }
        page.calendarQueryViewModel.queryEvents(ZonedDateTime.now())
        waitFor { queryThreads() > 0 && !page.calendarQueryViewModel.isQuerying.value }
        // Threads left from other screens may still be alive, so the count is taken relative to
        // this moment.
        val running = queryThreads()
        controller.pause().stop().destroy()
        // Destroying the activity must end exactly one of them, the one this screen started.
        waitFor { queryThreads() == running - 1 }
    }

    @Test
    fun eventUnderTheCursorIsEditedInTheEventEditor() {
        val page = openToday("@9:30 -15m Meet")
        // Offset 3 lies inside the event line's time, so the event button edits the event there.
        page.editText!!.setSelection(3)
        waitFor { page.viewModel.textTypePresenter.textTypes.value.isNotEmpty() }
        page.requireView().findViewById<View>(R.id.eventButton).performClick()
        val dialog = page.dialog<EventEditDialogFragment>("eventEdit")
        waitFor { dialog.view != null }
        dialog.requireView().findViewById<EditText>(R.id.titleInput).setText("Call")
        dialog.requireView().findViewById<View>(R.id.okButton).performClick()
        // Only the title changes; the time and the offset are kept.
        waitFor { page.editText!!.text.toString() == "@9:30 -15m Call" }
    }

    @Test
    fun sharedLinkPastedAtALineStartEndsItsLine() {
        // An ACTION_SEND with plain text, as a share from another app would deliver it, is offered
        // through the paste button.
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://news.example/item?id=1")
        val page = openToday("second line", share)
        val paste = page.requireView().findViewById<View>(R.id.pasteButton)
        // The paste button becomes visible once the shared text has been taken up.
        waitFor { paste.visibility == View.VISIBLE }
        page.editText!!.setSelection(0)
        paste.performClick()
        // Pasted at a line start, the link gets a newline after it, so the existing line stays on
        // its own.
        waitFor { page.editText!!.text.toString() == "https://news.example/item?id=1\nsecond line" }
    }

    @Test
    fun editorFontSizeFollowsTheSettings() {
        val page = openToday("text")
        app.preferencesRepository.edit { putString("pref_editor_font_size", "24") }
        // The setting is in sp, so the expected pixel size is 24 times scaledDensity.
        waitFor { page.editText!!.textSize == 24 * app.resources.displayMetrics.scaledDensity }
    }

    @Test
    fun dragOfTheTimeButtonIsOneUndoStep() {
        val page = openToday("9:30 standup")
        page.editText!!.setSelection(1)
        val button = page.requireView().findViewById<View>(R.id.addTimeButton)
        // Each move goes past the touch slop, then 1, 2 and 3 steps, plus half a step upward, so
        // each position sits clear of a step boundary; with a slop of 8 and a step of 20, the
        // moves reach y 462, 442 and 422.
        val step = app.resources.getDimensionPixelSize(R.dimen.drag_adjust_step_size)
        val slop = ViewConfiguration.get(app).scaledTouchSlop
        val touch = { action: Int, y: Float -> button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10f, y, 0)) }
        touch(MotionEvent.ACTION_DOWN, 500f)
        for (steps in 1..3) touch(MotionEvent.ACTION_MOVE, 500f - slop - steps * step - step / 2f)
        touch(MotionEvent.ACTION_UP, 500f - slop - 3 * step - step / 2f)
        // Waits until the model holds what the editor shows, so the whole drag has been recorded
        // before undo.
        waitFor { page.editText!!.text.toString() != "9:30 standup" && page.viewModel.content.value?.text == page.editText!!.text.toString() }
        page.requireView().findViewById<View>(R.id.undoButton).performClick()
        // One undo returns the original text, so the three steps of the drag form a single undo
        // entry.
        waitFor { page.editText!!.text.toString() == "9:30 standup" }
    }
}
