/*
 * Holds the zip import dialog's state. The chosen file survives process death in the
 * SavedStateHandle, and the import's progress is copied from the bound service's controller.
 * combine folds the import state, any error and the closing flag into one UiState. The dialog must
 * pass a controller to connectController before importFile can start anything. Once an import has
 * ended, the same OK action closes the dialog instead.
 */
package de.zalrevan.pto.backup

import android.net.Uri
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import de.zalrevan.pto.PtoApplication
import de.zalrevan.pto.preferences.ZipFileLocation
import de.zalrevan.pto.util.UriInspectorImpl
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/** The import dialog's state: the chosen zip, and the import that the service's controller runs. */
class ImportZipViewModel(
    private val uriInspector: UriInspectorImpl,
    private val handle: SavedStateHandle,
) : ViewModel() {

    sealed class UiState {
        data object Idle : UiState()
        data object Loading : UiState()
        data object Active : UiState()
        /** OK on an ended import: the dialog closes. */
        data object Finished : UiState()
        data class Complete(val report: ImportReport) : UiState()
        data class Error(val throwable: Throwable) : UiState()
    }

    val currentError = MutableStateFlow<Throwable?>(null)

    private val selectedFile = handle.getStateFlow<Uri?>("selectedFile", null)

    val selectedFileName: Flow<String> = selectedFile.map { uri ->
        uri?.let { uriInspector.getDisplayName(it) ?: it.toString() }.orEmpty()
    }

    private val importState = MutableStateFlow<ImportState?>(null)

    private val isClosing = MutableStateFlow(false)

    /**
     * Order matters: closing beats everything, an error beats the import state, and a null import
     * state (no controller has reported yet) shows Loading. Example: a Completed import with
     * currentError set shows Error.
     */
    val state: Flow<UiState> = combine(importState, currentError, isClosing) { importState, error, isClosing ->
        when {
            isClosing -> UiState.Finished
            error != null -> UiState.Error(error)
            importState == null -> UiState.Loading
            importState is ImportState.None -> UiState.Idle
            importState is ImportState.Active -> UiState.Active
            importState is ImportState.Completed -> UiState.Complete(importState.report)
            else -> UiState.Error((importState as ImportState.Failed).throwable)
        }
    }

    var controllerJob: Job? = null
    private var controller: FolderImportController? = null

    fun onSelectFile(uri: Uri?) {
        // A null, as from a cancelled picker, keeps the earlier choice.
        if (uri != null) handle["selectedFile"] = uri
    }

    /** Starts the import of the chosen file; on an import that has ended, or failed, it closes. */
    fun importFile(overwrite: Boolean) {
        if (currentError.value != null || importState.value.let { it is ImportState.Completed || it is ImportState.Failed }) {
            isClosing.value = true
            return
        }
        // With no file chosen nothing happens, and while no controller is connected the call below
        // starts nothing either.
        val uri = selectedFile.value ?: return
        currentError.value = null
        controller?.startImport(ZipFileLocation(uri), overwrite)
    }

    /** Follows the import of the bound service until [controllerJob] is cancelled. */
    fun connectController(controller: FolderImportController) {
        // Cancelling the previous collection stops an old service's state from overwriting the new
        // one after a rebind.
        controllerJob?.cancel()
        this.controller = controller
        controllerJob = viewModelScope.launch {
            controller.importState.collect { importState.value = it }
        }
    }

    companion object {
        val Factory = viewModelFactory {
            initializer {
                // The factory needs the Application in the creation extras and requires it to be a
                // PtoApplication.
                val app = checkNotNull(this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]) as PtoApplication
                ImportZipViewModel(app.uriInspector, createSavedStateHandle())
            }
        }
    }
}
