/*
 * Suspends while collecting the view model's editing-allowed flow and passes each value to the
 * eight editing buttons through an EditingAllowedCollector.
 */
package de.zalrevan.pto.page

import android.view.View
import android.widget.ImageButton

internal suspend fun observeEditingAllowed(
    fragment: EditPageFragment,
    undoButton: View,
    redoButton: View,
    timeButton: ImageButton,
    eventButton: ImageButton,
    editLinkButton: View,
    openLinkButton: View,
    addElementButton: View,
    pasteButton: ImageButton,
) {
    // collect returns only when the flow completes or the coroutine is cancelled, so the caller
    // should run this in a coroutine tied to the view.
    fragment.viewModel.fileContentService.isEditingAllowed.collect(
        EditingAllowedCollector(
            undoButton,
            redoButton,
            timeButton,
            eventButton,
            editLinkButton,
            openLinkButton,
            addElementButton,
            pasteButton
        )
    )
}
