/*
 * Runs the backup and import services directly, without the system binding them. BackupService is
 * started with an ACTION_BACKUP intent and reports through a notification. FolderImportService is
 * driven through the controller from its LocalBinder and reports through importState. The tests
 * check a round trip of one page through the backup zip, a 30-page import that reaches the open
 * editor while reminders are on, and that the import notification leads to the import dialog.
 * Pages are files under filesDir/pages/yyyy/MM/dd.txt, and the tests create and read them there.
 */
package de.zalrevan.pto.backup

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.edit
import de.zalrevan.pto.MainActivity
import de.zalrevan.pto.PtoApplication
import de.zalrevan.pto.R
import de.zalrevan.pto.files.PageWriteSignal
import de.zalrevan.pto.page.EditPageFragment
import de.zalrevan.pto.preferences.PtoPreferencesActivity
import de.zalrevan.pto.preferences.ZipFileLocation
import de.zalrevan.pto.waitFor
import java.io.File
import java.time.LocalDate
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackupTest {
    private val app = RuntimeEnvironment.getApplication() as PtoApplication
    private val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val date = LocalDate.of(2022, 7, 14)
    /**
     * The file for date, at the pages/yyyy/MM/dd.txt path the app uses.
     */
    private val page = File(app.filesDir, "pages/2022/07/14.txt")

    @Test
    fun pagesBackedUpToAZipAreImportedBackFromIt() {
        // One page with known text is the whole content of the backup.
        page.apply { parentFile!!.mkdirs(); writeText("summer") }
        val backupService = Robolectric.buildService(BackupService::class.java).create().get()
        backupService.onStartCommand(Intent("ACTION_BACKUP"), 0, 1)
        waitFor { notificationManager.activeNotifications.any { it.id == R.id.backup_notification_result } }
        val result = notificationManager.activeNotifications.single { it.id == R.id.backup_notification_result }
        assertEquals(app.getString(R.string.backup_notification_title_success), shadowOf(result.notification).contentTitle)
        // The round trip reads the backup back from this cache file.
        val zip = File(app.cacheDir, "pto_backup.zip")

        // Deleting the page makes the import's effect visible in the file itself.
        page.delete()
        val writes = mutableListOf<PageWriteSignal.PageWrite>()
        // Collecting starts before the import so that no write signal sent during it is missed.
        app.applicationScope.launch { app.pageWriteSignal.flow.collect { writes += it } }
        val importService = Robolectric.buildService(FolderImportService::class.java).create().get()
        // Calling onBind directly returns the LocalBinder, and with it the controller, without a
        // service connection.
        val controller = (importService.onBind(null) as FolderImportService.LocalBinder).controller
        // overwrite = false is enough here, because the page was deleted and nothing collides.
        controller.startImport(ZipFileLocation(Uri.fromFile(zip)), overwrite = false)
        waitFor { controller.importState.value is ImportState.Completed }
        assertEquals(1, (controller.importState.value as ImportState.Completed).report.importedFiles)
        assertEquals("summer", page.readText())
        // The import must also announce the restored day through pageWriteSignal.
        waitFor { writes.any { it.date == date } }
    }

    @Test
    fun importOfManyPagesWithRemindersOnReachesTheOpenPage() {
        // Reminders are switched on, the setting under which this import path is checked.
        app.preferencesRepository.edit { putBoolean("pref_reminders_enabled", true) }
        val today = LocalDate.now()
        // Builds both the zip entry name and the file path for a day; for example, month 3 and day
        // 5 become .../03/05.txt.
        val name = { date: LocalDate -> "%04d/%02d/%02d.txt".format(date.year, date.monthValue, date.dayOfMonth) }
        // Today's page exists before the activity starts, so the editor opens on real content that
        // the import must then replace.
        File(app.filesDir, "pages/" + name(today)).apply { parentFile!!.mkdirs(); writeText("before the import") }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pager = activity.supportFragmentManager.findFragmentByTag("pager")!!
        // A page counts only once it is resumed and its content has loaded; before that, the
        // editor does not show the file's text.
        val page = { pager.childFragmentManager.fragments.filterIsInstance<EditPageFragment>().firstOrNull { it.isResumed && it.isContentLoaded.value } }
        waitFor { page() != null }

        val zip = File(app.cacheDir, "import.zip")
        // Thirty entries, today and the 29 days before it, each holding its own offset, so today's
        // entry reads "imported 0".
        ZipOutputStream(zip.outputStream()).use { out ->
            for (days in 0L until 30L) {
                out.putNextEntry(ZipEntry(name(today.minusDays(days))))
                out.write("imported $days".toByteArray())
            }
        }
        val importService = Robolectric.buildService(FolderImportService::class.java).create().get()
        val controller = (importService.onBind(null) as FolderImportService.LocalBinder).controller
        // overwrite = true is needed because today's page already exists.
        controller.startImport(ZipFileLocation(Uri.fromFile(zip)), overwrite = true)
        // Failed also ends the wait, so a failed import shows up at the cast below instead of as a
        // timeout.
        waitFor { controller.importState.value.let { it is ImportState.Completed || it is ImportState.Failed } }
        assertEquals(30, (controller.importState.value as ImportState.Completed).report.importedFiles)
        // The open page must pick up the new file content without being reopened.
        waitFor { page()!!.editText!!.text.toString() == "imported 0" }
    }

    @Test
    fun importNotificationOpensTheImportDialog() {
        val service = Robolectric.buildService(FolderImportService::class.java).create().get()
        // Registers the service's binder, so any bindService call for FolderImportService made
        // while the activity starts receives it.
        shadowOf(app).setComponentNameAndServiceForBindService(
            android.content.ComponentName(app, FolderImportService::class.java), service.onBind(null)
        )
        // The notification's content PendingIntent is unwrapped to the Intent it would launch.
        val intent = shadowOf(buildNotification(app).build().contentIntent).savedIntent
        val activity = Robolectric.buildActivity(PtoPreferencesActivity::class.java, intent).setup().get()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val settings = activity.supportFragmentManager.findFragmentById(R.id.preferences_container)!!
        // The import dialog is expected as a child fragment of the settings screen, under the tag
        // ImportZipFragment.
        assertTrue(settings.childFragmentManager.findFragmentByTag("ImportZipFragment") is ImportZipFragment)
    }
}
