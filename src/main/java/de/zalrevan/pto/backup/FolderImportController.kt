/*
 * Drives one zip import inside FolderImportService. It marks the service's shared importState
 * active, asks the service to start in the foreground, imports on the service's scope, and stores
 * the report or the failure. Because the state lives in the service, a dialog that connects later
 * still sees the running or finished import. Once the import ends, it waits for the foreground
 * flag, drops the notification and stops the service.
 */
package de.zalrevan.pto.backup

import android.content.Intent
import androidx.core.app.ServiceCompat
import de.zalrevan.pto.preferences.FolderLocation
import de.zalrevan.pto.preferences.ZipFileLocation
import de.zalrevan.pto.ptoApplication
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Runs an import of a zip of pages in [service], in the foreground while it lasts. */
class FolderImportController(private val service: FolderImportService) {

    val importState: StateFlow<ImportState> get() = service.importState

    fun startImport(zipFileLocation: ZipFileLocation, overwrite: Boolean) {
        // A second call while an import runs does nothing.
        if (service.importState.value is ImportState.Active) return
        val params = FolderImportParams(zipFileLocation, FolderLocation.InternalStorage, overwrite, tryMove = false)
        // This is set before any suspension, so a call made right after this one already returns
        // at the check above.
        service.importState.value = ImportState.Active(params)
        service.startService(Intent(service, FolderImportService::class.java).setAction("de.zalrevan.pto.IMPORT_FOREGROUND"))
        service.scope.launch {
            service.importState.value = try {
                val pagesDir = service.ptoApplication.fileHelper.await().pagesDir
                ImportState.Completed(service.ptoApplication.zipImporter
                    .importZipFile(params.zipFileLocation.uri, pagesDir, params.overwrite))
            } catch (e: Exception) {
                service.ptoApplication.logger.suspendLogException(e, "import failed")
                ImportState.Failed(e)
            }
            // A small import can end before the foreground start arrives: that is removed once it came.
            service.isForeground.first { it }
            // The foreground notification is removed before stopSelf, so no notification outlives
            // the service.
            ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE)
            // Reset so that the next import again waits for a fresh foreground start.
            service.isForeground.value = false
            service.stopSelf()
        }
    }
}
