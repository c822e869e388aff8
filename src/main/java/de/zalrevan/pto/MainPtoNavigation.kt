/*
 * Callbacks a page uses to hand an intent to the pager or to open search with a query.
 */
package de.zalrevan.pto

import android.content.Intent
import android.text.SpannableString

/** What the pages ask of the main screen. */
interface MainPtoNavigation {
    fun checkPagerIntent(intent: Intent)

    fun openSearch(query: SpannableString)
}
