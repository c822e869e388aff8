/*
 * Checks the PageContentService that the app's pageContentServiceProvider hands out. It covers
 * where a page's text comes from, and how an edit moves the file status and the keep-alive signal
 * until the edit is saved. Each test owns a scope that it passes to obtain and that tearDown
 * cancels, so the collectors and services started here end with the test. content() gets the first
 * editor content by launching in that scope and polling with waitFor.
 */
package de.zalrevan.pto.files

import androidx.core.content.edit
import de.zalrevan.pto.PtoApplication
import de.zalrevan.pto.files.PageContentService.FileStatus
import de.zalrevan.pto.page.undo.TextSnapshot
import de.zalrevan.pto.waitFor
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PageContentServiceTest {
    private val app = RuntimeEnvironment.getApplication() as PtoApplication
    private val scope = CoroutineScope(Job())
    private val date = LocalDate.of(2024, 5, 3)

    private fun pageFile(date: LocalDate) =
        File(app.filesDir, "pages/%04d/%02d/%02d.txt".format(date.year, date.monthValue, date.dayOfMonth))

    private fun content(service: PageContentService): PageContentService.EditorContent {
        var content: PageContentService.EditorContent? = null
        // first() suspends until the service has loaded, so the result is polled for instead of
        // being read at once.
        scope.launch { content = service.currentContent.first() }
        waitFor { content != null }
        return content!!
    }

    @After
    fun tearDown() = scope.cancel()

    @Test
    fun pageLoadsFromItsDayFileOrFromTheTemplate() {
        pageFile(date).apply { parentFile!!.mkdirs(); writeText("a page") }
        assertEquals("a page", content(app.pageContentServiceProvider.obtain(date, scope)).text)

        // The template is the page file of one fixed day; it is written here but must stay unused
        // while the template setting is off.
        pageFile(LocalDate.of(2000, 1, 1)).apply { parentFile!!.mkdirs(); writeText("- template") }
        // A day with no file opens empty while templates are off.
        assertEquals("", content(app.pageContentServiceProvider.obtain(LocalDate.of(2024, 5, 4), scope)).text)

        app.preferencesRepository.edit { putBoolean("pref_use_template", true) }
        waitFor { app.preferencesRepository.currentPreferences.isTemplateEnabled }
        // Another day with no file, now opened with the template setting on, starts with the
        // template's text.
        assertEquals("- template", content(app.pageContentServiceProvider.obtain(LocalDate.of(2024, 5, 5), scope)).text)
    }

    @Test
    fun editIsSavedWithTheStatusMovingOnAndKeepAliveMeanwhile() {
        val service = app.pageContentServiceProvider.obtain(date, scope)
        val statuses = mutableListOf<FileStatus>()
        // Every status is recorded from the start, so the order can be checked afterwards.
        scope.launch { service.fileStatus.collect { statuses += it } }
        val loaded = content(service)
        waitFor { service.fileStatus.value == FileStatus.Saved }

        // The snapshot carries the changeId of the loaded content, which ties the edit to that
        // version.
        service.updateContent(TextSnapshot("typed", 5, 5, 0, 0, loaded.changeId), 1, null)
        waitFor { service.fileStatus.value == FileStatus.Modified }
        // Unsaved changes request keep-alive, and the save later releases it.
        waitFor { app.keepAliveSignal.isKeepAliveRequested.value }

        // Saves directly instead of waiting for any automatic save.
        runBlocking { service.saveIfNotLocked() }
        waitFor { service.fileStatus.value == FileStatus.Saved }
        assertEquals("typed", pageFile(date).readText())
        // distinct keeps first occurrences in order, so the first three distinct statuses must be
        // Loading, Saved and Modified; Saving is checked only for presence.
        assertEquals(listOf(FileStatus.Loading, FileStatus.Saved, FileStatus.Modified), statuses.distinct().take(3))
        assertTrue(FileStatus.Saving in statuses)
        waitFor { !app.keepAliveSignal.isKeepAliveRequested.value }
    }
}
