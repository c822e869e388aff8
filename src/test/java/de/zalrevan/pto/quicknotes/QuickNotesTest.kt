/*
 * Checks the quick-note paths that append a timestamped line to today's page file: the persistent
 * notification, its inline reply handled by QuickNoteService, and QuickNoteActivity saved by
 * button or by swipe. Tests set preferences through the repository, which posts or removes the
 * notification asynchronously, then poll the notification manager or the page file with waitFor.
 * Pages live under filesDir as pages/yyyy/MM/dd.txt. Each appended note has to match notePattern,
 * with the note text and a newline after it.
 */
package de.zalrevan.pto.quicknotes

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.app.RemoteInput
import androidx.core.content.edit
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import de.zalrevan.pto.PtoApplication
import de.zalrevan.pto.R
import de.zalrevan.pto.waitFor
import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QuickNotesTest {
    private val app = RuntimeEnvironment.getApplication() as PtoApplication
    private val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Matches the prefix of an appended note, for example "+ 7:05 " or "+ 13:40 "; the hour may
     * have one or two digits.
     */
    private val notePattern = Regex("""\+ \d{1,2}:\d{2} """)

    private fun todayPage(): File {
        val today = LocalDate.now()
        // Zero-padded path, for example pages/2024/03/05.txt for 5 March 2024, computed afresh on
        // each call.
        return File(app.filesDir, "pages/%04d/%02d/%02d.txt".format(today.year, today.monthValue, today.dayOfMonth))
    }

    /**
     * Finds the quick-notes notification by its id, or returns null once it is gone.
     */
    private fun notification() = notificationManager.activeNotifications.firstOrNull { it.id == R.id.quicknotes_notification }

    @Test
    fun notificationShowsItsTitleAndActionsAndDismissRemovesIt() {
        // Enabling autostart is what makes the app post the notification, titled by the other
        // preference.
        app.preferencesRepository.edit {
            putString("pref_quicknotes_notification_title", "Jot")
            putBoolean("pref_autostart_quicknotes", true)
        }
        waitFor { notification() != null }
        val posted = notification()!!.notification
        assertEquals("Jot", shadowOf(posted).contentTitle)
        // SDK 35 lets the user swipe the notification away, so no dismiss action is offered
        assertEquals(listOf("Note", "Open pto"), posted.actions.map { it.title.toString() })

        // The receiver is called directly with the dismiss action, and the check right after it
        // expects the notification to be gone without waiting.
        QuickNotesReceiver().onReceive(app, Intent("de.zalrevan.pto.quicknotes.DISMISS_NOTIFICATION"))
        assertEquals(null, notification())
    }

    @Test
    fun quickNoteScreenAppendsTheNoteToTodaysPageAndSkipsAnEmptyOne() {
        // The page already holds "morning" without a trailing newline; a saved note must be
        // separated from it by a blank line.
        todayPage().apply { parentFile!!.mkdirs(); writeText("morning") }
        val empty = Robolectric.buildActivity(QuickNoteActivity::class.java).setup().get()
        // Saving an empty note finishes the screen but leaves the page untouched.
        empty.findViewById<View>(R.id.saveButton).performClick()
        waitFor { empty.isFinishing }
        assertEquals("morning", todayPage().readText())

        val activity = Robolectric.buildActivity(QuickNoteActivity::class.java).setup().get()
        val noteText = activity.findViewById<QuickNoteEditText>(R.id.quicknoteText)
        noteText.text!!.append("buy milk")
        activity.findViewById<View>(R.id.saveButton).performClick()
        waitFor { activity.isFinishing }
        // The file is written after the activity finishes, so the test waits for the note text at
        // the end.
        waitFor { todayPage().readText().endsWith(" buy milk\n") }
        val page = todayPage().readText()
        // The page must keep the earlier text, add a blank line after it and contain a timestamped
        // note prefix.
        assertTrue(page, page.startsWith("morning\n\n") && notePattern.containsMatchIn(page))
    }

    @Test
    fun twoNotesInARowAreBothKept() {
        // Each note gets its own activity, and the loop waits for it to land before starting the
        // next, so the second save must append rather than overwrite the first.
        for (note in listOf("first note", "second note")) {
            val activity = Robolectric.buildActivity(QuickNoteActivity::class.java).setup().get()
            activity.findViewById<QuickNoteEditText>(R.id.quicknoteText).text!!.append(note)
            activity.findViewById<View>(R.id.saveButton).performClick()
            waitFor { todayPage().exists() && todayPage().readText().endsWith(" $note\n") }
        }
        assertTrue(todayPage().readText(), " first note\n" in todayPage().readText())
    }

    @Test
    fun noteTypedInTheNotificationsReplyIsAppendedTheSameWay() {
        app.preferencesRepository.edit { putBoolean("pref_autostart_quicknotes", true) }
        waitFor { notification() != null }
        // The reply action's PendingIntent is unwrapped to the intent it would send, and the typed
        // text is attached under the remote input's result key, as the system does for an inline
        // reply.
        val reply = notification()!!.notification.actions.single { it.title.toString() == "Note" }
        val intent = shadowOf(reply.actionIntent).savedIntent
        RemoteInput.addResultsToIntent(reply.remoteInputs, intent, Bundle().apply { putString(reply.remoteInputs[0].resultKey, "call back") })
        // The service is created once and fed commands by hand with rising start ids.
        val service = Robolectric.buildService(QuickNoteService::class.java, intent).create().get()
        service.onStartCommand(intent, 0, 1)
        waitFor { todayPage().exists() && todayPage().readText().endsWith(" call back\n") }
        assertTrue(notePattern.containsMatchIn(todayPage().readText()))

        // a second reply reaches the same service after the first one's work is done
        val done = System.currentTimeMillis() + 500
        waitFor { System.currentTimeMillis() > done }
        RemoteInput.addResultsToIntent(reply.remoteInputs, intent, Bundle().apply { putString(reply.remoteInputs[0].resultKey, "and again") })
        // The same intent is reused with new results, and the second note must end up after the
        // first.
        service.onStartCommand(intent, 0, 2)
        waitFor { todayPage().readText().endsWith(" and again\n") }
    }

    @Test
    fun quickNoteScreenIsSwipedAwayAndSavesTheNote() {
        val activity = Robolectric.buildActivity(QuickNoteActivity::class.java).setup().get()
        activity.findViewById<QuickNoteEditText>(R.id.quicknoteText).text!!.append("swiped")
        val container = activity.findViewById<View>(R.id.quicknoteContainer)
        ViewCompat.dispatchApplyWindowInsets(container, WindowInsetsCompat.Builder().build())
        // The gesture runs at three quarters of the height and moves right from x=10 to 20 pixels
        // past the container's right edge; going beyond the width must count as a complete swipe.
        val y = container.height * 0.75f
        val swipe = { action: Int, x: Float -> container.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0)) }
        swipe(MotionEvent.ACTION_DOWN, 10f)
        swipe(MotionEvent.ACTION_MOVE, container.width / 2f)
        swipe(MotionEvent.ACTION_MOVE, container.width + 20f)
        swipe(MotionEvent.ACTION_UP, container.width + 20f)
        // A full swipe finishes the screen and still saves the typed note.
        waitFor { activity.isFinishing }
        waitFor { todayPage().exists() && todayPage().readText().endsWith(" swiped\n") }
    }
}
