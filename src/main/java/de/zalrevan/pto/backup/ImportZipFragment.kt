/*
 * Shows a dialog where the user picks a zip file and imports it, with the screen driven by the
 * import's view model. Each time the dialog starts, it binds to FolderImportService, and the
 * connection hands the service's controller to the view model; onStop cancels the screen's
 * collectors and the controller job, then unbinds. The view model's state flow decides which view
 * groups show and when OK is enabled. The file picker's result and OK clicks go back into the view
 * model. An error passed in the arguments seeds the view model's error on first creation only.
 */
package de.zalrevan.pto.backup

import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.widget.CompoundButton
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.Group
import androidx.core.os.BundleCompat
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import de.zalrevan.pto.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import timber.log.Timber

class ImportZipFragment : DialogFragment() {

    private val viewModel: ImportZipViewModel by viewModels { ImportZipViewModel.Factory }

    /**
     * Registered as a property initializer, so it exists before the fragment starts, as the result
     * API requires; the chosen Uri, or null when the picker is cancelled, goes straight to the
     * view model.
     */
    private val fileChooserRequest = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        viewModel.onSelectFile(uri)
    }

    private var startedJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model outlives recreation, so the argument error is copied in only once and
        // later restores keep whatever state it has since reached.
        if (savedInstanceState == null) {
            val throwable = arguments?.let {
                BundleCompat.getSerializable(it, "de.zalrevan.pto.THROWABLE", Throwable::class.java)
            }
            if (throwable != null) {
                viewModel.currentError.value = throwable
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
            .setTitle(R.string.import_zip_title)
            .setView(R.layout.dialog_import_zip)
            .setPositiveButton(android.R.string.ok, null)
        return builder.create()
    }

    override fun onStart() {
        super.onStart()
        val dialog = requireDialog() as AlertDialog
        dialog.setButton(
            DialogInterface.BUTTON_POSITIVE,
            getText(android.R.string.ok),
            null as DialogInterface.OnClickListener?
        )
        // AlertDialog creates its buttons and content views only once it is shown, which
        // DialogFragment does in super.onStart, so these lookups cannot move to onCreateDialog.
        val positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)

        val chooseFileTextView = dialog.findViewById<TextView>(R.id.chooseZipFileTextView)!!
        val overwriteCheckBox = dialog.findViewById<CompoundButton>(R.id.allowOverwritingFilesCheckBox)!!
        val errorTextView = dialog.findViewById<TextView>(R.id.errorTextView)!!
        val idleGroup = dialog.findViewById<Group>(R.id.chooseZipFileGroup)!!
        val activeGroup = dialog.findViewById<Group>(R.id.activeGroup)!!
        val completeTextView = dialog.findViewById<TextView>(R.id.completedMessageText)!!

        // replaces the dialog's own handler, so clicking does not dismiss the dialog
        positiveButton.setOnClickListener { _ -> importFile(overwriteCheckBox) }
        chooseFileTextView.setOnClickListener { _ -> chooseFile() }

        // onStart can run many times; cancelling the previous job keeps old collectors from
        // stacking up and writing to the same views.
        startedJob?.cancel()
        startedJob = lifecycleScope.launch {
            launch {
                viewModel.selectedFileName.collect { name ->
                    chooseFileTextView.text = name
                }
            }
            launch {
                // collectLatest drops work on an older state when a newer one arrives.
                viewModel.state.collectLatest { state ->
                    val isComplete = state is ImportZipViewModel.UiState.Complete
                    val isError = state is ImportZipViewModel.UiState.Error
                    val isIdle = state is ImportZipViewModel.UiState.Idle

                    // OK is disabled while the state is Loading, Active or Finished.
                    positiveButton.isEnabled = isIdle || isComplete || isError
                    idleGroup.isVisible = isIdle
                    activeGroup.isVisible = state is ImportZipViewModel.UiState.Active
                    errorTextView.isVisible = isError
                    completeTextView.isVisible = isComplete

                    when (state) {
                        is ImportZipViewModel.UiState.Idle -> {}
                        is ImportZipViewModel.UiState.Loading -> {}
                        is ImportZipViewModel.UiState.Active -> {}
                        is ImportZipViewModel.UiState.Finished -> dismiss()
                        is ImportZipViewModel.UiState.Complete -> {
                            completeTextView.text = state.report.formatNotes(
                                requireContext(),
                                true
                            )
                        }

                        is ImportZipViewModel.UiState.Error -> {
                            Timber.w(state.throwable)
                            errorTextView.text = state.throwable.toString()
                        }
                    }
                }
            }
        }

        // BIND_AUTO_CREATE creates the service if needed; this bind is paired with the unbind in
        // onStop.
        requireContext().bindService(
            Intent(requireContext(), FolderImportService::class.java),
            serviceConnection, Context.BIND_AUTO_CREATE
        )
    }

    override fun onStop() {
        startedJob?.cancel()
        // unbindService does not call onServiceDisconnected, so the controller job is cancelled
        // here as well as there.
        viewModel.controllerJob?.cancel()
        requireContext().unbindService(serviceConnection)
        super.onStop()
    }

    private fun chooseFile() {
        // Limits the picker to the zip MIME type.
        fileChooserRequest.launch(arrayOf("application/zip"))
    }

    private fun importFile(overwriteCheckBox: CompoundButton) {
        // Reads the checkbox when OK is clicked, so the value in effect then is the one used.
        viewModel.importFile(overwriteCheckBox.isChecked)
    }

    /**
     * Used in onStart although declared below it, which works because property initializers run
     * when the fragment is constructed.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            (service as? FolderImportService.LocalBinder)?.let { binder ->
                viewModel.connectController(binder.controller)
            }
        }
        override fun onServiceDisconnected(name: ComponentName) {
            viewModel.controllerJob?.cancel()
        }
    }
}
