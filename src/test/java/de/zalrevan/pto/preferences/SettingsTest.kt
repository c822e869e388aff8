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

    private fun settings(): PtoPreferencesFragment {
        val activity = Robolectric.buildActivity(PtoPreferencesActivity::class.java).setup().get()
        waitFor { activity.supportFragmentManager.fragments.isNotEmpty() }
        return activity.supportFragmentManager.fragments.first() as PtoPreferencesFragment
    }

    @Test
    fun screenShowsThePreferencesAndAChangeReachesTheRepository() {
        val fragment = settings()
        val indexPage = fragment.requirePreference<Preference>("pref_index_page")
        assertEquals(DateSummaryProvider(0).formatter.format(LocalDate.of(2000, 1, 2)), indexPage.summary)
        assertEquals("18", fragment.requirePreference<ListPreference>("pref_editor_font_size").summary)

        fragment.requirePreference<ListPreference>("pref_editor_font_size").value = "24"
        waitFor { app.preferencesRepository.currentPreferences.editorFontSize == 24 }
        assertEquals("24", fragment.requirePreference<ListPreference>("pref_editor_font_size").summary)
    }

    @Test
    fun newPageTimeScreenPreviewsAndWarnsOutsideTheNight() {
        app.preferencesRepository.edit { putString("pref_newpage_time", "06:00") }
        val activity = Robolectric.buildActivity(PtoPreferencesActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().replace(R.id.preferences_container, NewpageTimeFragment()).commitNow()
        val view = activity.supportFragmentManager.fragments.first().requireView()
        waitFor { view.findViewById<TextView>(R.id.newpageTimeButton).text == "6:00" }
        assertTrue(view.findViewById<TextView>(R.id.valueWarning).isShown)
        assertEquals("@6:00 new page\n@6:00 new page", view.findViewById<TextView>(R.id.previewTextView).text.toString())

        app.preferencesRepository.edit { putString("pref_newpage_time", "04:00") }
        waitFor { view.findViewById<TextView>(R.id.newpageTimeButton).text == "4:00" }
        assertFalse(view.findViewById<TextView>(R.id.valueWarning).isShown)
    }

    @Test
    fun templateEntryOpensTheTemplatePage() {
        val fragment = settings()
        fragment.onDisplayPreferenceDialog(fragment.requirePreference("pref_template_edit"))
        var started: android.content.Intent? = null
        waitFor { started = shadowOf(fragment.requireActivity()).nextStartedActivity; started != null }
        assertEquals(MainActivity.createPageIntent(app, LocalDate.of(2000, 1, 1)).extras!!.getLong("de.zalrevan.pto.EPOCH_DAY"),
            started!!.getLongExtra("de.zalrevan.pto.EPOCH_DAY", -1))
    }

    @Test
    fun refusedNotificationPermissionUnchecksReminders() {
        shadowOf(RuntimeEnvironment.getApplication() as Application).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val fragment = settings()
        val reminders = fragment.requirePreference<CheckBoxPreference>("pref_reminders_enabled")
        reminders.isChecked = true
        val activity = shadowOf(fragment.requireActivity())
        waitFor { activity.lastRequestedPermission != null }
        val request = activity.lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
        fragment.requireActivity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(android.content.pm.PackageManager.PERMISSION_DENIED))
        waitFor { !reminders.isChecked }
    }

    @Test
    fun aboutDialogShowsTheVersion() {
        val fragment = settings()
        fragment.onDisplayPreferenceDialog(fragment.requirePreference("pref_about"))
        waitFor { fragment.childFragmentManager.fragments.isNotEmpty() }
        val dialog = (fragment.childFragmentManager.fragments.single() as AboutDialogFragment).requireDialog()
        waitFor { dialog.findViewById<TextView>(R.id.versionText)?.text?.contains("3.6.0") == true }
    }
}
