/*
 * Drives the settings screens under Robolectric and checks that what they show and what the user
 * changes agree with the app's preferences repository. Most tests build a PtoPreferencesActivity
 * through settings(), wait for its first fragment, then read or set preferences by key. The
 * repository picks up writes asynchronously, so tests poll its currentPreferences with waitFor.
 * Other tests edit the repository directly and watch the views follow, or catch started
 * activities, permission requests and child dialogs through Robolectric shadows.
 */
package de.zalrevan.pto.preferences

import android.Manifest
import android.app.Application
import android.widget.TextView
import androidx.core.content.edit
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import de.zalrevan.pto.MainActivity
import de.zalrevan.pto.PtoApplication
import de.zalrevan.pto.R
import de.zalrevan.pto.waitFor
import java.time.LocalDate
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication() as PtoApplication

    /**
     * Returns the preferences fragment of a freshly set-up activity. The fragment is attached
     * asynchronously, so it polls until the fragment manager holds one and takes the first, which
     * must be a PtoPreferencesFragment or the cast fails.
     */
    private fun settings(): PtoPreferencesFragment {
        val activity = Robolectric.buildActivity(PtoPreferencesActivity::class.java).setup().get()
        waitFor { activity.supportFragmentManager.fragments.isNotEmpty() }
        return activity.supportFragmentManager.fragments.first() as PtoPreferencesFragment
    }

    @Test
    fun screenShowsThePreferencesAndAChangeReachesTheRepository() {
        val fragment = settings()
        val indexPage = fragment.requirePreference<Preference>("pref_index_page")
        // The index page summary must be the date 2000-01-02 rendered by the formatter
        // DateSummaryProvider(0) uses, so the check follows whatever pattern that formatter
        // applies rather than a fixed string.
        assertEquals(DateSummaryProvider(0).formatter.format(LocalDate.of(2000, 1, 2)), indexPage.summary)
        assertEquals("18", fragment.requirePreference<ListPreference>("pref_editor_font_size").summary)

        // Setting the ListPreference value persists it, but the repository sees it later, so the
        // test waits for editorFontSize to become 24 before checking that the summary followed.
        fragment.requirePreference<ListPreference>("pref_editor_font_size").value = "24"
        waitFor { app.preferencesRepository.currentPreferences.editorFontSize == 24 }
        assertEquals("24", fragment.requirePreference<ListPreference>("pref_editor_font_size").summary)
    }

    @Test
    fun newPageTimeScreenPreviewsAndWarnsOutsideTheNight() {
        // The time is stored before the activity starts, so the screen's first render already sees
        // 06:00.
        app.preferencesRepository.edit { putString("pref_newpage_time", "06:00") }
        val activity = Robolectric.buildActivity(PtoPreferencesActivity::class.java).setup().get()
        // Swaps the default preferences fragment for NewpageTimeFragment with commitNow, so its
        // view exists right after this call.
        activity.supportFragmentManager.beginTransaction().replace(R.id.preferences_container, NewpageTimeFragment()).commitNow()
        val view = activity.supportFragmentManager.fragments.first().requireView()
        // The button shows the hour without a leading zero and is filled in asynchronously, hence
        // the wait.
        waitFor { view.findViewById<TextView>(R.id.newpageTimeButton).text == "6:00" }
        assertTrue(view.findViewById<TextView>(R.id.valueWarning).isShown)
        // The preview text is compared as a whole, line break included, so any change to its
        // sample times or their order breaks this assertion.
        assertEquals("@11:03 new page\n@5:11 new page", view.findViewById<TextView>(R.id.previewTextView).text.toString())

        // Editing the repository while the screen is open must update it live: at 04:00 the
        // warning is hidden.
        app.preferencesRepository.edit { putString("pref_newpage_time", "04:00") }
        waitFor { view.findViewById<TextView>(R.id.newpageTimeButton).text == "4:00" }
        assertFalse(view.findViewById<TextView>(R.id.valueWarning).isShown)
    }

    @Test
    fun templateEntryOpensTheTemplatePage() {
        val fragment = settings()
        // Calling onDisplayPreferenceDialog directly has the same effect as tapping the entry; for
        // this key the fragment starts an activity instead of showing a dialog.
        fragment.onDisplayPreferenceDialog(fragment.requirePreference("pref_template_edit"))
        var started: android.content.Intent? = null
        // nextStartedActivity consumes the queued intent, so the loop keeps it in started the
        // first time it is non-null.
        waitFor { started = shadowOf(fragment.requireActivity()).nextStartedActivity; started != null }
        // The expected epoch day comes from the intent MainActivity.createPageIntent builds for
        // 2000-01-01, the template page date, instead of a hard-coded number; the -1 default makes
        // a missing extra fail.
        assertEquals(MainActivity.createPageIntent(app, LocalDate.of(2000, 1, 1)).extras!!.getLong("de.zalrevan.pto.EPOCH_DAY"),
            started!!.getLongExtra("de.zalrevan.pto.EPOCH_DAY", -1))
    }

    @Test
    fun refusedNotificationPermissionUnchecksReminders() {
        // Denying the permission up front makes the fragment ask for it when reminders are
        // switched on.
        shadowOf(RuntimeEnvironment.getApplication() as Application).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val fragment = settings()
        val reminders = fragment.requirePreference<CheckBoxPreference>("pref_reminders_enabled")
        reminders.isChecked = true
        val activity = shadowOf(fragment.requireActivity())
        waitFor { activity.lastRequestedPermission != null }
        val request = activity.lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
        // Robolectric does not answer permission requests by itself, so the test feeds a denied
        // result back with the recorded request code; the checkbox must then uncheck.
        fragment.requireActivity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(android.content.pm.PackageManager.PERMISSION_DENIED))
        waitFor { !reminders.isChecked }
    }

    @Test
    fun aboutDialogShowsTheVersion() {
        val fragment = settings()
        // Opening the about entry adds an AboutDialogFragment to the fragment's child manager,
        // which the test waits for.
        fragment.onDisplayPreferenceDialog(fragment.requirePreference("pref_about"))
        waitFor { fragment.childFragmentManager.fragments.isNotEmpty() }
        val dialog = (fragment.childFragmentManager.fragments.single() as AboutDialogFragment).requireDialog()
        // The texts are filled in after the dialog is shown, so findViewById may return null at
        // first; the expected version, revision and build time are those of the test build.
        waitFor { dialog.findViewById<TextView>(R.id.versionText)?.text?.toString() == "pto 3.6.0" }
        assertEquals("Revision local", dialog.findViewById<TextView>(R.id.revisionText).text.toString())
        assertEquals("Committed unknown", dialog.findViewById<TextView>(R.id.buildTimeText).text.toString())
    }

    @Test
    fun unreadablePreferenceResetsThemKeepingTheLogFile() {
        // Turns the log file on and ISO dates off, then waits until the repository reflects the
        // ISO change, so that a later return to ISO dates can only come from the reset.
        app.preferencesRepository.edit {
            putBoolean("pref_use_logfile", true)
            putString("pref_logfile_date", "2024-01-05")
            putBoolean("pref_use_isodates", false)
        }
        waitFor { !app.preferencesRepository.currentPreferences.isIsoDateFormatEnabled }
        // A template date that cannot be parsed makes the repository reset its preferences. ISO
        // dates switching back on shows the reset happened, while the log file settings must
        // survive it.
        app.preferencesRepository.edit { putString("pref_template_page", "not a date") }
        waitFor { app.preferencesRepository.currentPreferences.isIsoDateFormatEnabled }
        val preferences = app.preferencesRepository.currentPreferences
        assertEquals(LocalDate.of(2000, 1, 1), preferences.templatePageDate)
        assertTrue(preferences.isLogfileEnabled)
        assertEquals(LocalDate.of(2024, 1, 5), preferences.logfileDate)
    }
}
