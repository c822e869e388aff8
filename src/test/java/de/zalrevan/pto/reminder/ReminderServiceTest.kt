/*
 * Checks the reminder pipeline end to end. A page file with an "@" event line is written and
 * reminders are switched on through the repository. The test then waits for the effects: an alarm
 * on AlarmManager, a posted notification, a started AlarmService, stored dismissal state or the
 * page toolbar's reminder item. Event times are built from now with seconds and nanos zeroed,
 * because event lines carry only hours and minutes. Alarm lookups go through Robolectric's shadows
 * and pick the notify alarm by its PendingIntent request code.
 */
package de.zalrevan.pto.reminder

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.edit
import de.zalrevan.pto.MainActivity
import de.zalrevan.pto.PtoApplication
import de.zalrevan.pto.R
import de.zalrevan.pto.page.EditPageFragment
import de.zalrevan.pto.waitFor
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReminderServiceTest {
    private val app = RuntimeEnvironment.getApplication() as PtoApplication
    private val alarmManager = app.getSystemService(AlarmManager::class.java)
    private val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    // the page of the event's own day, so that an event two hours on may fall on tomorrow's page
    private fun writePage(at: LocalDateTime, text: String) {
        val day = at.toLocalDate()
        // Zero-padded path, as in pages/2024/05/03.txt; parent folders are created before writing.
        File(app.filesDir, "pages/%04d/%02d/%02d.txt".format(day.year, day.monthValue, day.dayOfMonth))
            .apply { parentFile!!.mkdirs(); writeText(text) }
    }

    /**
     * Builds an event line: "@", the time in ReminderParser.TIME_FORMAT, then the rest, such as a
     * lead time like " -15m" and a title.
     */
    private fun event(at: LocalDateTime, rest: String) = "@" + at.toLocalTime().format(ReminderParser.TIME_FORMAT) + rest

    /**
     * Trigger time in epoch millis of the alarm whose PendingIntent carries
     * R.id.reminder_alarm_notify as request code, or null when none is scheduled.
     */
    private fun notifyAlarmAt(): Long? = shadowOf(alarmManager).scheduledAlarms
        .firstOrNull { shadowOf(it.operation).requestCode == R.id.reminder_alarm_notify }?.triggerAtTime

    private fun enableReminders(enabled: Boolean) {
        app.preferencesRepository.edit { putBoolean("pref_reminders_enabled", enabled) }
    }

    @Test
    fun nextReminderOfTheTodaysPageIsScheduledAndClearedWhenRemindersAreOff() {
        // Two hours ahead keeps the event in the future; zeroing seconds matches the minute
        // precision of the written line.
        val later = LocalDateTime.now().plusHours(2).withSecond(0).withNano(0)
        writePage(later, "notes\n" + event(later, " -15m Dentist") + "\n")
        enableReminders(true)
        // With a -15m lead the alarm is expected 15 minutes before the event, for example an event
        // at 14:30 gives 14:15 in the system zone.
        val expected = later.minusMinutes(15).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        waitFor { notifyAlarmAt() == expected }

        enableReminders(false)
        // Switching reminders off must cancel the alarm and clear nextLoudReminder.
        waitFor { notifyAlarmAt() == null }
        assertNull(app.reminderService.nextLoudReminder.value)
    }

    @Test
    fun dueReminderIsPostedOnTheChannelItsFlagsChoose() {
        val now = LocalDateTime.now().withSecond(0).withNano(0)
        // An event due now with a zero lead and the "?" flag; the posted notification must use the
        // "reminder.silent" channel.
        writePage(now, event(now, " -0m? Quiet one") + "\n")
        enableReminders(true)
        // Looks the notification up by its text, so the check does not depend on the id it was
        // posted with.
        fun posted() = notificationManager.activeNotifications.map { it.notification }
            .firstOrNull { shadowOf(it).contentText == "Quiet one" }
        waitFor { posted() != null }
        assertEquals("reminder.silent", posted()!!.channelId)
    }

    @Test
    fun foregroundReminderStartsTheAlarmService() {
        val now = LocalDateTime.now().withSecond(0).withNano(0)
        // The "!" flag on an event due now must make the service start AlarmService with
        // ACTION_ALARM.
        writePage(now, event(now, "! Wake up") + "\n")
        enableReminders(true)
        var started: android.content.Intent? = null
        waitFor { started = shadowOf(app).nextStartedService; started != null }
        assertEquals(AlarmService.ACTION_ALARM, started!!.action)
    }

    @Test
    fun reminderDismissedFromItsUpcomingNotificationStaysDismissed() {
        val later = LocalDateTime.now().plusHours(2).withSecond(0).withNano(0)
        // A "!" event two hours on yields an upcoming notification with a Dismiss action and sets
        // a loud next reminder.
        writePage(later, event(later, "! Meeting") + "\n")
        enableReminders(true)
        fun upcoming() = notificationManager.activeNotifications.firstOrNull { it.id == R.id.reminder_notification_upcoming }
        // the notification is posted before nextLoudReminder is set
        waitFor { upcoming() != null && app.reminderService.nextLoudReminder.value != null }
        val reminder = app.reminderService.nextLoudReminder.value!!
        val dismiss = upcoming()!!.notification.actions.single { it.title.toString() == "Dismiss" }
        // The Dismiss PendingIntent is unwrapped and its intent broadcast directly.
        app.sendBroadcast(shadowOf(dismiss.actionIntent).savedIntent)
        waitFor { app.reminderService.nextLoudReminder.value == null }
        // the store reads the dismissal back, as after a restart
        val stored = File(app.filesDir, "state/reminders").readText()
        // The stored state begins with the target time followed by "|", so comparing that part
        // shows the dismissal was written for this reminder.
        assertEquals(reminder.targetTime.toString(), stored.substringBefore('|'))
    }

    @Test
    fun pageMenuShowsTheNextRemindersTimeFromThePresenter() {
        val later = LocalDateTime.now().plusHours(2).withSecond(0).withNano(0)
        writePage(later, event(later, " -15m! Dentist") + "\n")
        enableReminders(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The visible page is the resumed EditPageFragment among the pager's child fragments; the
        // lambda returns null while none is resumed or it has no view.
        val page = { activity.supportFragmentManager.findFragmentByTag("pager")!!.childFragmentManager.fragments
            .filterIsInstance<EditPageFragment>().firstOrNull { it.isResumed }?.view }
        waitFor { page()?.findViewById<Toolbar>(R.id.toolbar)?.menu?.findItem(R.id.reminderState)?.isVisible == true }
        val item = page()!!.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.reminderState)
        // The toolbar item shows the alarm time, 15 minutes before the event, in the same
        // TIME_FORMAT.
        assertEquals(later.minusMinutes(15).toLocalTime().format(ReminderParser.TIME_FORMAT),
            item.actionView!!.findViewById<TextView>(R.id.alarmTime).text.toString())
    }
}
