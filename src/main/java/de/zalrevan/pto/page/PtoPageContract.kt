/*
 * Holds helpers shared by page fragments: opening the search screen and turning a date into a page
 * title. Opening search can seed the search input and reuses a search entry already on the back
 * stack. The title follows a fixed ISO pattern or a localized style chosen from screen size and
 * orientation.
 */
package de.zalrevan.pto.page

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.text.SpannableString
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.fragment.app.commit
import androidx.lifecycle.viewmodel.CreationExtras
import de.zalrevan.pto.MainActivity
import de.zalrevan.pto.R
import de.zalrevan.pto.search.SearchFragment
import de.zalrevan.pto.util.PAGE_ISO_DATE_FORMATTER
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

object PtoPageContract {

    interface PageIntentHandler {

        fun onPageIntent(intent: Intent)
    }

    val CURRENT_DATE_KEY = object : CreationExtras.Key<LocalDate> {}

    fun showSearch(fragment: Fragment, query: SpannableString?) {
        val activity = fragment.requireActivity() as MainActivity
        // A null query keeps whatever search input is already set.
        if (query != null) {
            activity.searchViewModel.searchInput.value = query
        }

        val fm = activity.supportFragmentManager
        // With flags 0, entries above the "search" entry are popped and it stays, so an open
        // search is shown again rather than added twice.
        if (fm.popBackStackImmediate("search", 0)) {
            return
        }

        fm.commit {
            replace(R.id.fragment_container, SearchFragment(), "search")
            addToBackStack("search")
            setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        }
    }

    fun LocalDate.toPageTitle(context: Context, useIsoFormat: Boolean): String {
        val formatStyle: FormatStyle = if (useIsoFormat) {
            // This branch returns from the function directly, so formatStyle is only set by the
            // else branch.
            return format(PAGE_ISO_DATE_FORMATTER)
        } else {
            val config = context.resources.configuration
            val isSmall = (config.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) ==
                    Configuration.SCREENLAYOUT_SIZE_SMALL
            val landscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE
            // Example: a normal-size screen in landscape gives FULL; a small screen, or any
            // portrait screen, gives MEDIUM.
            if (!isSmall && landscape) FormatStyle.FULL else FormatStyle.MEDIUM
        }
        return format(DateTimeFormatter.ofLocalizedDate(formatStyle))
    }
}
