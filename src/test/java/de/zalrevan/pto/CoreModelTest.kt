/*
 * Checks app-wide models against the real PtoApplication that Robolectric starts: the day
 * provider, exception logging, dark mode, and a backup on an empty install. Settings are changed
 * through preferencesRepository.edit. Each test first waits until currentPreferences shows the
 * change, because the edit reaches it later. It then waits again, with waitFor, for the effect on
 * the model or on system state. Apart from a fixed clock, the app's own objects are used
 * throughout.
 */
package de.zalrevan.pto

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.edit
import de.zalrevan.pto.backup.BackupService
import de.zalrevan.pto.util.TimeProvider
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CoreModelTest {
    private val app = RuntimeEnvironment.getApplication() as PtoApplication

    @Test
    fun todayMovesOnAtTheNewPageTime() {
        // The fixed clock always reads 03:00, so which date counts as today depends only on the
        // new-page time.
        val clock = object : TimeProvider {
            override fun localDateTime(): LocalDateTime = LocalDateTime.of(2024, 5, 3, 3, 0)
        }
        // Built from the app's own ticker, preferences and scope, with only the clock replaced.
        val today = TodayProvider(app.minuteTicker, app.preferencesRepository, clock, app.applicationScope)
        // At 03:00, the default new-page time gives the calendar date itself.
        assertEquals(LocalDate.of(2024, 5, 3), today.flow.value)

        app.preferencesRepository.edit { putString("pref_newpage_time", "04:00") }
        // With the page starting at 04:00, 03:00 still belongs to the previous day's page, so
        // today should become the day before.
        waitFor { app.preferencesRepository.currentPreferences.newpageTime.hour == 4 }
        // the page moves on with the minute ticks
        waitFor {
            // A tick is sent on every try, because the new setting may reach the provider only
            // after an earlier tick has passed.
            app.sendBroadcast(Intent(Intent.ACTION_TIME_TICK))
            today.flow.value == LocalDate.of(2024, 5, 2)
        }
    }

    @Test
    fun loggedExceptionReachesTheLogPageOnlyWhenLoggingIsOn() {
        // Logged exceptions are expected in the page file of one fixed day, inside the same pages
        // tree as ordinary days.
        val logPage = File(app.filesDir, "pages/2000/01/03.txt")
        // Logging is off at this point, so this exception must leave no file behind.
        runBlocking { app.logger.suspendLogException(IllegalStateException("not written"), "off") }
        assertTrue(!logPage.exists())

        app.preferencesRepository.edit { putBoolean("pref_use_logfile", true) }
        waitFor { app.preferencesRepository.currentPreferences.isLogfileEnabled }
        waitFor {
            // The exception is logged again on every try, since the first calls may run before the
            // logger sees the new setting.
            runBlocking { app.logger.suspendLogException(IllegalStateException("boom"), "while testing") }
            logPage.exists()
        }
        val text = logPage.readText()
        // The entry must hold both the context string and the exception as a throwable prints
        // itself, class name and then message.
        assertTrue(text, "while testing" in text && "IllegalStateException: boom" in text)
    }

    @Test
    fun darkModeFollowsThePreference() {
        // The preference is applied to AppCompat's process-wide default night mode, which is what
        // gets polled.
        app.preferencesRepository.edit { putString("pref_darkmode", "dark") }
        waitFor { AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES }
        app.preferencesRepository.edit { putString("pref_darkmode", "light") }
        waitFor { AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_NO }
    }

    @Test
    fun backupOnAFreshInstallFindsThePagesFolder() {
        // FileProvider keeps its roots per process, so this is the only backup in its class
        Robolectric.buildService(BackupService::class.java).create().get().onStartCommand(Intent("ACTION_BACKUP"), 0, 1)
        val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The service reports its outcome as a notification with a fixed id, so the test polls for
        // that id.
        waitFor { notificationManager.activeNotifications.any { it.id == R.id.backup_notification_result } }
        val result = notificationManager.activeNotifications.single { it.id == R.id.backup_notification_result }
        // The backup must succeed on a fresh install, where no page has been written yet.
        assertEquals(app.getString(R.string.backup_notification_title_success), shadowOf(result.notification).contentTitle)
    }
}
