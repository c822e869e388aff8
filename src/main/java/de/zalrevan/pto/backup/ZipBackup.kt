/*
 * Zips every file and subdirectory under a base folder into one archive on the IO dispatcher,
 * reporting progress along the way. A producer flow walks the tree, emitting each entry and, only
 * after the walk ends, setting the total count and the progress step. A mapping stage loads each
 * regular file's bytes, and the collector writes the entries one by one. Buffers let walking and
 * reading run ahead of writing, so progress reports start only once the walk has finished.
 */
package de.zalrevan.pto.backup

import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.withContext

class ZipBackup {

    /**
     * On error, the output zip file will likely be corrupt, throws IOException subtypes.
     */
    suspend fun backup(
        zipFile: File,
        baseFolder: File,
        progressListener: suspend (current: Int, max: Int) -> Unit,
    ) {
        withContext(Dispatchers.IO) {
            // -1 means the total is not yet known, and the writer skips progress reports until the
            // walk sets it.
            var fileCount = -1
            var progressStep = -1

            // Walks the whole tree first so the total is known for progress reporting.
            val contentFlow = flow<File> {
                // The count predicate also emits each entry, and it skips the base folder itself
                // in both the archive and the total.
                val count = baseFolder.walk().count { file ->
                    if (file == baseFolder) {
                        false
                    } else {
                        emit(file)
                        true
                    }
                }
                // Reports about once per twentieth of the files, but at most every 5 entries: 200
                // files gives a step of 10, 50 files a step of 5. The step is set first, since the
                // writer reads it once fileCount is set.
                progressStep = (count / 20).coerceAtLeast(5)
                fileCount = count
            }.buffer(Channel.UNLIMITED).mapNotNull { file ->
                when {
                    file.isDirectory -> FileEntry(file, file.lastModified(), null)
                    // Each file is read fully into memory, and buffer(8) below caps how many
                    // loaded files wait for the writer. Entries that are neither files nor
                    // directories are dropped here but still count in the total.
                    file.isFile -> FileEntry(file, file.lastModified(), file.readBytes())
                    else -> null
                }
            }.buffer(8)

            FileOutputStream(zipFile).use { fos ->
                ZipOutputStream(fos).use { output ->
                    var index = 0

                    contentFlow.collect(object : FlowCollector<FileEntry> {
                        override suspend fun emit(value: FileEntry) {
                            if (fileCount >= 0 && index % progressStep == 0) {
                                // With 200 files the step is 10, so max is 20, and index 30
                                // reports current 3.
                                val max = (fileCount / progressStep).coerceAtLeast(1)
                                val current = index / progressStep
                                progressListener(current, max)
                            }

                            // Checks for cancellation before each entry, so a cancelled backup
                            // stops between entries.
                            coroutineContext.ensureActive()
                            value.apply {
                                // The +1 drops the separator after the base path, so base /a and
                                // file /a/b/c.txt give b/c.txt.
                                val relativePath = file.path.substring(baseFolder.path.length + 1)
                                if (data == null) {
                                    ZipEntry(relativePath + File.separator).apply {
                                        // A STORED entry needs its size, compressed size and CRC
                                        // set before putNextEntry.
                                        method = ZipEntry.STORED
                                        time = lastModified
                                        size = 0
                                        compressedSize = 0
                                        crc = 0
                                    }.let {
                                        output.putNextEntry(it)
                                    }
                                } else {
                                    ZipEntry(relativePath).apply {
                                        method = ZipEntry.DEFLATED
                                        time = lastModified
                                    }.let {
                                        output.putNextEntry(it)
                                        output.write(data)
                                    }
                                }
                            }
                            index += 1
                        }
                    })

                    // Closes the last entry, since putNextEntry closes each earlier one.
                    output.closeEntry()
                }
            }
        }
    }

    /**
     * A null data value marks a directory.
     */
    class FileEntry(val file: File, val lastModified: Long, val data: ByteArray?)

}
