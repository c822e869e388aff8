/*
 * Starts the edit page's flow observers in the given scope: search matches and file hints run as
 * child coroutines, and the file-saved observer is tied to the view's attachment.
 */
package de.zalrevan.pto.page

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import de.zalrevan.pto.widget.CustomSnackBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.collectEditPageFlows(
    fragment: EditPageFragment,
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
    // Each launch returns at once, so the two observers run side by side and are cancelled
    // together with the scope.
    launch { observeSearchMatches(fragment, contentTextWatcher, matchHighlighter, editText) }
    launch { observeFileHints(fragment, toolbarContainer, scrollView, snackBar, bottomToolbar) }

    // runs again each time the view is attached
    view.repeatOnAttach { observeFileSaved(fragment, toolbarTitle, editText, progressBar) }
}
