/*
 * Collects the preferences flow and applies the dark mode on the main thread each time the
 * darkmode value changes between emissions.
 */
package de.zalrevan.pto.preferences

import de.zalrevan.pto.DarkModeController
import de.zalrevan.pto.DarkModeController.Companion.applyDarkMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.withContext

suspend fun DarkModeController.observeDarkmodePreference() {
    preferencesRepository.preferencesFlow.distinctUntilChangedBy { it.darkmode }
        .collect {
            withContext(Dispatchers.Main) {
                applyDarkMode(it.darkmode)
            }
        }
}
