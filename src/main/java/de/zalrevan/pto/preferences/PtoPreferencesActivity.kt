/*
 * Hosts the settings fragment and, when started or re-delivered with the import action, puts up
 * one import dialog on that fragment's child fragment manager. onCreate passes the focus extra on
 * as the fragment's argument and then checks the action. onNewIntent runs the same check for an
 * instance that is already running.
 */
package de.zalrevan.pto.preferences

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.fragment.app.commitNow
import de.zalrevan.pto.R
import de.zalrevan.pto.backup.ImportZipFragment

/**
 * The settings screen. The extra `pref_focus` scrolls to that preference; the action
 * `de.zalrevan.pto.ZIP_IMPORT` (from the import notification) shows the import dialog.
 */
class PtoPreferencesActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preferences)
        if (savedInstanceState == null) {
            // commitNow rather than commit, so the fragment is in place when showImportDialog
            // looks it up right after; the !! there relies on it.
            supportFragmentManager.commitNow {
                replace(R.id.preferences_container, PtoPreferencesFragment().apply {
                    arguments = bundleOf("pref_focus" to intent.getStringExtra("pref_focus"))
                })
            }
            showImportDialog(intent)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        showImportDialog(intent)
    }

    private fun showImportDialog(intent: Intent) {
        if (intent.action != "de.zalrevan.pto.ZIP_IMPORT") return
        // Where the settings screen shows its own import dialog, so there is only ever one.
        val fragmentManager = supportFragmentManager.findFragmentById(R.id.preferences_container)!!.childFragmentManager
        if (fragmentManager.findFragmentByTag("ImportZipFragment") != null) return
        ImportZipFragment().show(fragmentManager, "ImportZipFragment")
    }
}
