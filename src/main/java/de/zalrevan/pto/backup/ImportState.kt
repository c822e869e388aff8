/*
 * Marks an import as idle, running with its params, finished with a report, or failed.
 */
package de.zalrevan.pto.backup

sealed class ImportState {
    data object None : ImportState()

    data class Active(val params: FolderImportParams) : ImportState()

    data class Completed(val report: ImportReport) : ImportState()

    data class Failed(val throwable: Throwable) : ImportState()
}
