/*
 * Turns SharedPreferences into one immutable PtoPreferences value. A listener-backed flow signals
 * every change, each signal reloads all keys, and a StateFlow keeps the latest value, so
 * currentPreferences can be read without suspending. If any stored value cannot be parsed, load
 * logs it, clears everything except a valid log-file setting, and loads again.
 */
package de.zalrevan.pto.preferences

import android.content.SharedPreferences
import androidx.core.content.edit
import de.zalrevan.pto.Constants
import de.zalrevan.pto.util.UriInspectorImpl
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import timber.log.Timber

/** The app's settings, read from [sharedPreferences] again on every change. */
class PreferencesRepository(
    private val sharedPreferences: SharedPreferences,
    scope: CoroutineScope,
    @Suppress("unused") private val uriInspectorProvider: () -> UriInspectorImpl,
) {
    /**
     * Conflating the change signals means a burst of edits, such as several puts in one apply,
     * leads to fewer reloads. Each reload reads every key, so nothing is lost.
     */
    val preferencesFlow: StateFlow<PtoPreferences> = callbackFlow {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> trySend(Unit) }
        // The listener is registered before the initial send, so a change made meanwhile still
        // arrives.
        sharedPreferences.registerOnSharedPreferenceChangeListener(listener)
        // This first signal triggers a reload right after collection starts. That catches any
        // change made between the initial load() below and the listener's registration.
        send(Unit)
        awaitClose { sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }.buffer(Channel.CONFLATED).map { load() }.stateIn(scope, SharingStarted.Eagerly, load())

    /**
     * Reads the StateFlow without suspending; until the first reload it holds the load made at
     * construction.
     */
    val currentPreferences: PtoPreferences get() = preferencesFlow.value

    /**
     * Emits only when the reminders flag itself changes, not on every other preferences edit.
     */
    val remindersEnabled: Flow<Boolean> = preferencesFlow.map { it.isEventRemindersEnabled }.distinctUntilChanged()

    /**
     * Uses the androidx edit extension with its default apply, so the write is asynchronous; the
     * listener then triggers a reload.
     */
    fun edit(action: SharedPreferences.Editor.() -> Unit) = sharedPreferences.edit(action = action)

    /** A stored value that can't be read resets the preferences, keeping the log-file settings. */
    private fun load(): PtoPreferences = try {
        // Example: "pref_editor_font_size" stored as "large" makes toInt throw, and a key stored
        // with a different type makes its getter throw. Both cases end up in the reset below.
        loadStored()
    } catch (e: Exception) {
        Timber.e(e, "preferences reset")
        // This snapshot is taken before clear, because the log-file values are read from it
        // afterwards.
        val all = sharedPreferences.all
        // commit = true writes synchronously, so the loadStored below reads the cleared store.
        sharedPreferences.edit(commit = true) {
            clear()
            // Only a stored true keeps the log file, with its date when that is a valid one.
            if (all["pref_use_logfile"] as? Boolean == true) {
                putBoolean("pref_use_logfile", true)
                (all["pref_logfile_date"] as? String)
                    ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
                    ?.takeIf { it.year in Constants.YEAR_RANGE }
                    ?.let { putString("pref_logfile_date", it.toString()) }
            }
        }
        // This second read finds only defaults plus the two log-file values checked above.
        loadStored()
    }

    private fun loadStored() = sharedPreferences.run {
        // Each missing key takes the default written beside it. The three default page dates each
        // differ by a day, so the index, template and log page are separate day pages.
        PtoPreferences(
            isIndexPageEnabled = getBoolean("pref_use_index", false),
            isTemplateEnabled = getBoolean("pref_use_template", false),
            isAutostartQuickNotes = getBoolean("pref_autostart_quicknotes", false),
            isQuickNotesExpansionEnabled = getBoolean("pref_quicknotes_enable_expanded", true),
            isTextClassifierEnabled = getBoolean("pref_enable_textclassifier", true),
            isSupportEmojiEnabled = getBoolean("pref_support_emoji_enabled", true),
            isSuggestionsEnabled = getBoolean("pref_suggestions_enabled", true),
            editorFontSize = getString("pref_editor_font_size", null)?.toInt() ?: 18,
            isAutoShowKeyboard = getBoolean("pref_auto_show_keyboard", true),
            isIsoDateFormatEnabled = getBoolean("pref_use_isodates", true),
            indexPageDate = getLocalDate("pref_index_page", LocalDate.of(2000, 1, 2)),
            templatePageDate = getLocalDate("pref_template_page", LocalDate.of(2000, 1, 1)),
            customNotificationTitle = getString("pref_quicknotes_notification_title", null),
            useInvisibleNotificationIcon = getBoolean("pref_quicknotes_invisible_icon", false),
            darkmode = getString("pref_darkmode", null) ?: "system",
            newpageTime = getString("pref_newpage_time", null)?.let { LocalTime.parse(it) } ?: LocalTime.MIDNIGHT,
            isEventRemindersEnabled = getBoolean("pref_reminders_enabled", false),
            isLogfileEnabled = getBoolean("pref_use_logfile", false),
            logfileDate = getLocalDate("pref_logfile_date", LocalDate.of(2000, 1, 3)),
            keepAndroidOpenHideBanner = getBoolean("pref_keepandroidopen_hide_banner", false),
        )
    }
}

fun SharedPreferences.getLocalDate(key: String, defValue: LocalDate): LocalDate {
    // defValue is used only when the key is absent. A stored string that is not an ISO date makes
    // parse throw.
    return getString(key, null)?.let { LocalDate.parse(it) } ?: defValue
}
