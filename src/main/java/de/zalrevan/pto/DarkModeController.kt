/*
 * Turns the dark-mode setting into AppCompat's app-wide default night mode; start hands control to
 * observeDarkmodePreference, which follows the setting in preferencesRepository.
 */
package de.zalrevan.pto

import androidx.appcompat.app.AppCompatDelegate
import de.zalrevan.pto.preferences.PreferencesRepository
import de.zalrevan.pto.preferences.observeDarkmodePreference
import kotlinx.coroutines.CoroutineScope

/** Applies `pref_darkmode` ("light", "dark", else the system's) now and on every change. */
class DarkModeController(
    @Suppress("unused") private val scope: CoroutineScope,
    val preferencesRepository: PreferencesRepository,
) {
    suspend fun start() = observeDarkmodePreference()

    companion object {
        // Any value other than "light" or "dark", including the stored default "system", makes the
        // app follow the system theme.
        fun applyDarkMode(darkmode: String) {
            AppCompatDelegate.setDefaultNightMode(when (darkmode) {
                "light" -> AppCompatDelegate.MODE_NIGHT_NO
                "dark" -> AppCompatDelegate.MODE_NIGHT_YES
                else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            })
        }
    }
}
