package de.zalrevan.pto.backup

/**
 * skippedFiles holds entries of unspecified type. The other two fields are counts.
 */
data class ImportReport(val skippedFiles: List<*>, val renamedFiles: Int, val importedFiles: Int)
