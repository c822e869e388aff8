/*
 * Collects the edit page's flows only while the fragment's view lifecycle is at least STARTED.
 */
package de.zalrevan.pto.page

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import de.zalrevan.pto.widget.CustomSnackBar

internal suspend fun EditPageFragment.collectEditPageWhenStarted(
    view: View,
    toolbarContainer: View,
    toolbarTitle: TextView,
    progressBar: View,
    bottomToolbar: ViewGroup,
    scrollView: NestedScrollView,
    editText: PtoPageEditText,
    matchHighlighter: MatchHighlighter,
    snackBar: CustomSnackBar,
    contentTextWatcher: TextSnapshotWatcher,
) {
    // repeatOnLifecycle cancels the block when the view lifecycle falls below STARTED and runs it
    // again on the next start, so the observers stop while the page is in the background; it
    // suspends until the lifecycle is destroyed, so the caller needs a coroutine of its own.
    viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
        collectEditPageFlows(
            this@collectEditPageWhenStarted,
            view,
            toolbarContainer,
            toolbarTitle,
            progressBar,
            bottomToolbar,
            scrollView,
            editText,
            matchHighlighter,
            snackBar,
            contentTextWatcher,
        )
    }
}
