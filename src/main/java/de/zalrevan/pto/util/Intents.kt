/*
 * Holds a date pattern and a helper that starts an activity for an intent. A null intent reports
 * the generic error message through onError. A RuntimeException from startActivity is logged and
 * its text is put into the error message instead.
 */
package de.zalrevan.pto.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import de.zalrevan.pto.R
import timber.log.Timber

/**
 * Three digit groups separated by a dot, slash or hyphen, each group captured.
 */
val DATE_REGEX = Regex("(\\d+)[./-](\\d+)[./-](\\d+)")

@PublishedApi
@SuppressLint("QueryPermissionsNeeded")
internal inline fun Context.tryStartActivity(
    intent: Intent?,
    onError: (message: String) -> Unit,
) {
    val exception = try {
        val successful = intent?.let { startActivity(it); true } ?: false
        if (successful) return
        null // return above means no exception
    } catch (e: RuntimeException) {
        Timber.w(e, "Error starting activity with $intent")
        e
    }
    onError(
        exception?.toString()?.let { errMessage ->
            getString(R.string.error_cannot_open_link_with_error, errMessage)
        } ?: getString(R.string.error_cannot_open_link),
    )
}
