/*
 * Builds the settings screen from an XML resource and attaches summary providers. Taps on custom
 * preference types go to dialogs, activities or a backup service instead of the default preference
 * dialogs. A SharedPreferences listener, registered only between onResume and onPause, reacts to
 * the reminder, quick-note autostart and emoji switches. On Android 13 and later, enabling
 * reminders or quick notes first asks for notification permission, and reminders then go on to the
 * battery optimization exemption request. Two repository flows are collected alongside: one
 * updates the autostart notification, and the other keeps the new-page time summary current.
 */
package de.zalrevan.pto.preferences

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission
import androidx.core.content.getSystemService
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.emoji2.text.EmojiCompatInitializer
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.RecyclerView
import de.zalrevan.pto.R
import de.zalrevan.pto.backup.BackupService
import de.zalrevan.pto.backup.ImportZipFragment
import de.zalrevan.pto.MainActivity
import de.zalrevan.pto.logger
import de.zalrevan.pto.preferencesRepository
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

class PtoPreferencesFragment : PreferenceFragmentCompat(),
    SharedPreferences.OnSharedPreferenceChangeListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // repeatOnLifecycle cancels collection on pause and restarts it on each resume, so the
        // first emission after every resume reaches AutostartNotification again. The comparator
        // returns true when the flag is unchanged, which suppresses emissions where only other
        // preferences changed.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // If anything upstream throws, catch logs it and the flow completes, so
                // notification updates stop until the next resume restarts the block.
                requireContext().preferencesRepository.preferencesFlow
                    .distinctUntilChanged { old, new -> old.isAutostartQuickNotes == new.isAutostartQuickNotes }
                    .onEach { prefs ->
                        AutostartNotification.onPrefsChanged(requireContext(), prefs)
                    }
                    .catch { throwable ->
                        requireContext().logger.suspendLogException(throwable, "notification update failed")
                    }
                    .collect()
            }
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.preferences)

        // requirePreference throws if the XML lacks any of these keys, so every key used here must
        // exist in R.xml.preferences with a matching preference type.
        requirePreference<DatePickerPreference>("pref_index_page")
            .summaryProvider = DateSummaryProvider(0)
        requirePreference<DatePickerPreference>("pref_template_page")
            .summaryProvider = DateSummaryProvider(0)
        requirePreference<DatePickerPreference>("pref_logfile_date")
            .summaryProvider = DateSummaryProvider(0)
        requirePreference<EditTextPreference>("pref_quicknotes_notification_title")
            .summaryProvider = NotSetSummaryProvider(20)
        requirePreference<ListPreference>("pref_editor_font_size").summaryProvider = NotSetSummaryProvider(0)
        requirePreference<ListPreference>("pref_darkmode").summaryProvider = NotSetSummaryProvider(0)
        requirePreference<Preference>("pref_about").summary =
            getString(R.string.pref_about_summ, "3.6.0")

        // resolveAttribute fills the TypedValue, and with reference resolution on, data holds the
        // theme's resolved error color as an int.
        val errorColor = TypedValue().also { requireContext().theme
            .resolveAttribute(android.R.attr.colorError, it, true) }.data
        val warningTitle = SpannableString.valueOf(
            getString(R.string.pref_reminders_enable_exemption_warning_title)
        )
        // The span covers the whole title, from 0 to its length, so the entire warning title is
        // drawn in the error color.
        warningTitle.setSpan(
            ForegroundColorSpan(errorColor), 0, warningTitle.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        requirePreference<Preference>("pref_reminders_exemption_warning").title = warningTitle
    }

    override fun onCreateRecyclerView(
        inflater: LayoutInflater,
        parent: ViewGroup,
        savedInstanceState: Bundle?,
    ): RecyclerView {
        val recyclerView = super.onCreateRecyclerView(inflater, parent, savedInstanceState)
        // pad the list so it stays clear of system bars, keyboard and display cutouts
        ViewCompat.setOnApplyWindowInsetsListener(recyclerView) { _, windowInsets ->
            val insets = windowInsets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                    WindowInsetsCompat.Type.ime() or
                    WindowInsetsCompat.Type.displayCutout()
            )
            // Each inset dispatch overwrites the list's padding with the current combined bar,
            // keyboard and cutout insets, so the padding follows the keyboard as it opens and
            // closes.
            recyclerView.setPadding(insets.left, insets.top, insets.right, insets.bottom)
            // Returning the insets reduced by the amounts just applied keeps child views from
            // padding for the same space again.
            windowInsets.inset(insets)
        }
        return recyclerView
    }

    /**
     * Each custom type is handled and returns early; only other preferences fall through to super,
     * which shows the standard dialogs such as the edit-text and list dialogs.
     */
    override fun onDisplayPreferenceDialog(preference: Preference) {
        if (preference is AboutPreference) {
            AboutDialogFragment().show(childFragmentManager, null)
            return
        }
        if (preference is ExportZipPreference) {
            // On Android 13 and later, the backup waits for the POST_NOTIFICATIONS result, and
            // backupPermissionRequest starts it only when the permission is granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                backupPermissionRequest.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                startBackup()
            }
            return
        }
        if (preference is ImportZipPreference) {
            ImportZipFragment().show(childFragmentManager, "ImportZipFragment")
            return
        }
        if (preference is TemplateFileEditPreference) {
            // Reads the current preferences once with first(), then opens the page for
            // templatePageDate; the coroutine keeps this suspension off the click path.
            lifecycleScope.launch {
                val preferences = requireContext().preferencesRepository.preferencesFlow.first()
                startActivity(MainActivity.createPageIntent(requireContext(), preferences.templatePageDate))
            }
            return
        }
        if (preference is ReminderMenuPreference) {
            startNotificationSettings(requireContext(), preference.channel)
            return
        }
        if (preference is ReminderWarningPreference) {
            // When the app is not yet exempt, the system request opens; when it already is, the
            // tap just refreshes the warning, which hides it.
            if (!isIgnoringBatteryOptimizations) {
                requestBatteryOptimizationExemption()
            } else {
                updateBatteryOptimizationWarning()
            }
            return
        }
        super.onDisplayPreferenceDialog(preference)
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume, so preference changes made while paused are not
        // handled here. The non-null assertion assumes the manager is backed by SharedPreferences.
        preferenceManager.sharedPreferences!!.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onResume() {
        super.onResume()
        preferenceManager.sharedPreferences!!.registerOnSharedPreferenceChangeListener(this)
        // The pref_focus argument is applied on every resume, not only the first, so returning to
        // the screen scrolls to that key again.
        arguments?.getString("pref_focus")?.let { key ->
            scrollToPreference(key)
        }
        // Refreshes the warning here because the user may be returning from the system exemption
        // screen with a changed state.
        updateBatteryOptimizationWarning()
    }

    override fun onSharedPreferenceChanged(preferences: SharedPreferences, key: String?) {
        // A null key matches no branch, so clearing the preferences triggers nothing.
        when (key) {
            "pref_reminders_enabled" -> {
                // On Android 13 and later, the exemption request is deferred to
                // reminderPermissionRequest's grant callback; on earlier versions it is requested
                // directly when the app is not exempt.
                if (preferences.getBoolean(key, false)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        reminderPermissionRequest.launch(Manifest.permission.POST_NOTIFICATIONS)
                    } else if (!isIgnoringBatteryOptimizations) {
                        requestBatteryOptimizationExemption()
                    }
                } else {
                    updateBatteryOptimizationWarning()
                }
            }
            "pref_autostart_quicknotes" -> {
                if (preferences.getBoolean(key, false) &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ) {
                    quickNotePermissionRequest.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
            "pref_support_emoji_enabled" -> {
                // The default is true, and only switching the option on initializes EmojiCompat;
                // switching it off does nothing here.
                if (preferences.getBoolean(key, true)) {
                    EmojiCompatInitializer().create(requireContext())
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewLifecycleOwner.lifecycleScope.launch {
            // Runs while the view is started, and re-reads the preference on each restart.
            // distinctUntilChangedBy updates the summary only when newpageTime changes; for
            // example, 09:30 shows as a short localized time such as 9:30 AM.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                val preference = requirePreference<Preference>("pref_newpage_time")
                val formatter = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
                requireContext().preferencesRepository.preferencesFlow
                    .distinctUntilChangedBy { it.newpageTime }
                    .collect { prefs ->
                        preference.summary = prefs.newpageTime.format(formatter)
                    }
            }
        }
    }

    fun requestBatteryOptimizationExemption() {
        try {
            // The package URI targets this app's own exemption. If no activity handles the intent,
            // a toast is shown instead of crashing.
            startActivity(Intent(ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                .setData("package:${requireContext().packageName}".toUri()))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(requireContext(), R.string.activity_not_found, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The type P is inferred at each call site; a missing key throws NullPointerException at this
     * point.
     */
    fun <P : Preference> requirePreference(key: String): P = findPreference(key)!!

    fun startBackup() {
        val context = requireContext()
        val intent = Intent(context, BackupService::class.java)
            .setAction("ACTION_BACKUP")
        // Android requires a service started this way to call startForeground soon after starting;
        // the action string selects the backup work inside BackupService.
        context.startForegroundService(intent)
    }

    fun updateBatteryOptimizationWarning() {
        val reminderEnabled =
            requirePreference<CheckBoxPreference>("pref_reminders_enabled").isChecked
        requirePreference<Preference>("pref_reminders_exemption_warning").apply {
            // The warning shows only when reminders are checked and the app is not exempt. For
            // example, reminders checked and already exempt means the warning is hidden.
            isVisible = reminderEnabled && !isIgnoringBatteryOptimizations
        }
    }

    /**
     * These launchers are created as property initializers because registerForActivityResult must
     * be called before the fragment reaches the created state.
     */
    private val quickNotePermissionRequest =
        registerForActivityResult(RequestPermission()) { granted ->
            if (!granted) {
                // Unchecking persists false for the key, so enabling the option has no effect
                // without notification permission, and the user is told why.
                preferenceScreen.findPreference<CheckBoxPreference>("pref_autostart_quicknotes")
                    ?.isChecked = false
                showNotificationsRequiredDialog(requireContext())
            }
        }

    private val reminderPermissionRequest =
        registerForActivityResult(RequestPermission()) { granted ->
            if (granted) {
                // A grant continues the reminder setup chain started in onSharedPreferenceChanged
                // by requesting the battery exemption if it is still missing.
                if (!isIgnoringBatteryOptimizations) {
                    requestBatteryOptimizationExemption()
                }
            } else {
                // Reverting the checkbox writes false; while the listener is registered, this
                // reaches the disabled branch, which refreshes the warning.
                preferenceScreen.findPreference<CheckBoxPreference>("pref_reminders_enabled")
                    ?.isChecked = false
                showNotificationsRequiredDialog(requireContext())
            }
        }

    private val backupPermissionRequest =
        registerForActivityResult(RequestPermission()) { granted ->
            if (granted) {
                startBackup()
            } else {
                showNotificationsRequiredDialog(requireContext())
            }
        }

    /**
     * The value is computed on every access rather than cached, so it always reflects the current
     * system state; requireContext throws if the fragment is detached.
     */
    val isIgnoringBatteryOptimizations: Boolean
        get() = requireContext().getSystemService<PowerManager>()!!
            .isIgnoringBatteryOptimizations(requireContext().packageName)

}
