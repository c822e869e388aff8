/*
 * Turns each Boolean emitted by a flow into the enabled state of the edit page's editing buttons;
 * observeEditingAllowed passes an instance of it to collect on the view model's editing-allowed
 * flow.
 */
package de.zalrevan.pto.page

import android.view.View
import android.widget.ImageButton
import kotlinx.coroutines.flow.FlowCollector

/**
 * Keeps no state besides the view references, and each emission overwrites the buttons, so the
 * latest value decides what the user can press.
 */
internal class EditingAllowedCollector(
    private val undoButton: View,
    private val redoButton: View,
    private val timeButton: ImageButton,
    private val eventButton: ImageButton,
    private val editLinkButton: View,
    private val openLinkButton: View,
    private val addElementButton: View,
    private val pasteButton: ImageButton,
) : FlowCollector<Boolean> {
    /** All eight editing buttons are enabled or disabled together. */
    override suspend fun emit(value: Boolean) {
        undoButton.isEnabled = value
        redoButton.isEnabled = value
        timeButton.isEnabled = value
        eventButton.isEnabled = value
        editLinkButton.isEnabled = value
        openLinkButton.isEnabled = value
        addElementButton.isEnabled = value
        pasteButton.isEnabled = value
    }
}
