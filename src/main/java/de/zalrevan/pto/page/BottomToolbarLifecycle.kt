/*
 * Binds the edit page's bottom toolbar views to the fragment's flows while its active lifecycle
 * owner is at least STARTED. run launches one child coroutine for each observer on the fragment.
 * In the same scope it then combines toolbar state with the paste flag to set button visibility.
 * repeatOnLifecycle cancels all of this work when the lifecycle drops below STARTED and restarts
 * it when the lifecycle returns, and it keeps run suspended until the owner is destroyed.
 */
package de.zalrevan.pto.page

import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

import de.zalrevan.pto.search.SearchInputHelper


import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combineTransform
import kotlinx.coroutines.launch

internal class BottomToolbarLifecycle(
    val fragment: EditPageFragment,
    val isSettingSearchInput: MutableStateFlow<Boolean>,
    val searchInputHelper: SearchInputHelper,
    val undoButton: View,
    val redoButton: View,
    val timeButton: ImageButton,
    val eventButton: ImageButton,
    val editLinkButton: View,
    val openLinkButton: View,
    val addElementButton: View,
    val pasteButton: ImageButton,
    val saveStatusImage: ImageView,
    val normalToolbarGroup: Group,
    val searchToolbarGroup: Group,
    val searchInputClearButton: View,
    val searchPrevButton: View,
    val searchNextButton: View,
    val searchInput: EditText,
    val eventIconIsWarning: MutableStateFlow<Boolean?>,
) {

    suspend fun run() {
        // Each observer runs in its own child coroutine, so one suspended collector never blocks
        // the others. The combine below runs directly in the block and keeps the block suspended.
        fragment.activeLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            launch { fragment.observeSearchInput(isSettingSearchInput, searchInputHelper) }

            launch {
                fragment.observeToolbarButtons(
                    undoButton, redoButton, timeButton, eventButton,
                    editLinkButton, openLinkButton, addElementButton, pasteButton
                )
            }
            launch {
                fragment.observeUndoRedo(undoButton, redoButton)
            }
            launch { fragment.observeSaveStatus(saveStatusImage) }
            launch {
                fragment.observeSearchToolbar(
                    normalToolbarGroup, searchToolbarGroup,
                    searchInputClearButton, searchPrevButton, searchNextButton, searchInput
                )
            }
            launch { fragment.observeEventIcon(eventIconIsWarning, eventButton) }

            // Nothing is emitted; the transform only applies side effects, and collect() drives
            // it, rerunning it whenever either flow emits. Example: if the state marks the time
            // button visible but isPasting is true, the time, event, open-link and edit-link
            // buttons all hide and only paste shows.
            combineTransform<ToolbarState, Boolean, Unit>(
                fragment.viewModel.toolbarState,
                fragment.pasteViewModel.isPasting,
            ) { toolbarState, isPasting ->
                pasteButton.isVisible = isPasting
                val timeButtonState = toolbarState.timeButtonState
                val isEditLinkButtonVisible = toolbarState.isEditLinkButtonVisible
                val isOpenLinkButtonVisible = toolbarState.isOpenLinkButtonVisible
                val timeButtonShouldBeVisible = timeButtonState.isVisible && !isPasting
                // This is compared with the view's visibility before that visibility is updated,
                // so the event button's constraints are rewritten only when the visibility really
                // changes.
                val timeButtonVisibilityChanged =
                    timeButtonShouldBeVisible != timeButton.isVisible
                timeButton.isVisible = timeButtonShouldBeVisible
                if (timeButtonShouldBeVisible) {
                    timeButton.setImageResource(toolbarState.timeButtonState.imageResource)
                }
                // Re-anchor the event button when the time button appears or disappears
                if (timeButtonVisibilityChanged) {
                    val eventButtonLayoutParams =
                        eventButton.layoutParams as ConstraintLayout.LayoutParams
                    // With no time button, the event button is tied to both parent edges, which
                    // centres it horizontally. When the time button shows, both constraints are
                    // set to UNSET.
                    eventButtonLayoutParams.startToStart = if (timeButton.isVisible)
                        ConstraintLayout.LayoutParams.UNSET else ConstraintLayout.LayoutParams.PARENT_ID
                    eventButtonLayoutParams.endToEnd = if (timeButton.isVisible)
                        ConstraintLayout.LayoutParams.UNSET else ConstraintLayout.LayoutParams.PARENT_ID
                    // Reassigning layoutParams makes the view request a new layout. Changing the
                    // object in place would not.
                    eventButton.layoutParams = eventButtonLayoutParams
                }
                // The event button hides whenever a paste is in progress or either link button is
                // meant to show.
                eventButton.isVisible = toolbarState.isEventButtonVisible
                        && !isPasting
                        && !isOpenLinkButtonVisible
                        && !isEditLinkButtonVisible
                openLinkButton.isVisible = isOpenLinkButtonVisible && !isPasting
                editLinkButton.isVisible = isEditLinkButtonVisible && !isPasting
            }.collect()
        }
    }
}
