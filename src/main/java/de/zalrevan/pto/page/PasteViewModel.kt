/*
 * Holds at most one waiting paste intent in saved state and hands it to the pages as a one-time
 * event. isPasting mirrors whether an intent is waiting. requestPaste clears the saved key before
 * it emits the intent on pasteRequests, so a repeated call or a restored state cannot deliver the
 * same intent twice.
 */
package de.zalrevan.pto.page

import android.content.Intent
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map

class PasteViewModel(
    val handle: SavedStateHandle,
) : ViewModel() {

    val pasteIntent: StateFlow<Intent?> = handle.getStateFlow("de.zalrevan.pto.page.PASTE_INTENT", null)

    val isPasting: Flow<Boolean> = pasteIntent
        .map { it != null }

    /**
     * The single extra buffer slot lets tryEmit in requestPaste hand over an intent without
     * suspending.
     */
    private val _pasteRequests = MutableSharedFlow<Intent>(extraBufferCapacity = 1)

    /** The paste intents the pages are asked to insert. */
    val pasteRequests: SharedFlow<Intent> = _pasteRequests

    /** Hands the waiting paste intent to the active page, once. */
    fun requestPaste() {
        val intent = pasteIntent.value ?: return
        handle["de.zalrevan.pto.page.PASTE_INTENT"] = null
        _pasteRequests.tryEmit(intent)
    }

    companion object {
        val Factory = viewModelFactory {
            initializer {
                PasteViewModel(createSavedStateHandle())
            }
        }
    }
}
