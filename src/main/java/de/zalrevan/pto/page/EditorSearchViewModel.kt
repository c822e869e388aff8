/*
 * Keeps the editor's search text and search-mode flag in a SavedStateHandle, so both outlive
 * process recreation and are shared as mutable flows with the editing view model.
 */
package de.zalrevan.pto.page

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

class EditorSearchViewModel(handle: SavedStateHandle) : ViewModel(){

    val searchInput = handle.getMutableStateFlow<CharSequence>("editorSearchInput", "")
    /**
     * Starts false; the editing view model reads and writes this flow.
     */
    val isSearchMode = handle.getMutableStateFlow("isEditorSearchMode", false)

    companion object {
        val Factory = viewModelFactory {
            initializer {
                EditorSearchViewModel(createSavedStateHandle())
            }
        }
    }
}
