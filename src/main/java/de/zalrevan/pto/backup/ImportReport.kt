package de.zalrevan.pto.backup

/** The names of the skipped files, and the counts of renamed and imported ones. */
data class ImportReport(val skippedFiles: List<String>, val renamedFiles: Int, val importedFiles: Int)
