/*
 * Suspending invoke that returns the held PtoPreferences instance as is.
 */
package de.zalrevan.pto

import de.zalrevan.pto.preferences.PtoPreferences

class UpcomingPrefsProvider(
    private val prefs: PtoPreferences,
) {
    suspend operator fun invoke() = prefs
}
