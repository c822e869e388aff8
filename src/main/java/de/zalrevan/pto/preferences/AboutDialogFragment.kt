/*
 * Builds the about dialog from a layout, then fills its text views once shown: a version inserted
 * into the layout text, a revision and commit time from string resources, and clickable links.
 */
package de.zalrevan.pto.preferences

import android.app.Dialog
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import de.zalrevan.pto.R
import java.time.Instant

class AboutDialogFragment : AppCompatDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext(), theme)
                .setTitle(R.string.appName)
                .setView(R.layout.dialog_about)
                .setPositiveButton(android.R.string.ok, null)
                .create()
    }

    override fun onStart() {
        super.onStart()
        // super.onStart() shows the dialog, so the layout views exist only after it; looking them
        // up earlier would fail.
        requireDialog().findViewById<TextView>(R.id.versionText).run {
            // Replace the version placeholder in place so the spans of the layout text are kept.
            val spanned = SpannableStringBuilder(text)
            val index = spanned.indexOf(DUMMY_VERSION_STRING)
            // Only the first placeholder is replaced; if it is missing, the text is set back
            // unchanged.
            if (index >= 0) {
                spanned.replace(index, index + DUMMY_VERSION_STRING.length, "3.6.0")
            }
            text = spanned
            movementMethod = LinkMovementMethod.getInstance()
        }
        requireDialog().findViewById<TextView>(R.id.revisionText).run {
            text = getString(R.string.about_revision, getString(R.string.build_revision))
        }
        requireDialog().findViewById<TextView>(R.id.buildTimeText).run {
            // The resource is read as epoch seconds; a non-numeric value gives null and "unknown",
            // otherwise the Instant is formatted by its ISO-8601 toString.
            val commitTime: Long? = getString(R.string.build_commit_time).toLongOrNull()
            val commitDate = commitTime?.let(Instant::ofEpochSecond)
            text = getString(R.string.about_committed, commitDate ?: "unknown")
        }
        requireDialog().findViewById<TextView>(R.id.copyrightText).run {
            movementMethod = LinkMovementMethod.getInstance()
        }
        requireDialog().findViewById<TextView>(R.id.licenceText).run {
            movementMethod = LinkMovementMethod.getInstance()
        }
    }

}

/**
 * Matched literally in the layout text, not used as a format specifier.
 */
private const val DUMMY_VERSION_STRING = "%s"
