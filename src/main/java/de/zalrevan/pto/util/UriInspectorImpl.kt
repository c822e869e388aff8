/*
 * Looks up the display name of a content URI through the content resolver, with the query running
 * on ioContext.
 */
package de.zalrevan.pto.util

import android.content.ContentResolver
import android.net.Uri
import android.provider.MediaStore
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext

class UriInspectorImpl(
    private val contentResolver: ContentResolver,
    private val ioContext: CoroutineContext,
) {

    /** The name the provider shows for [uri], or null when it has none. */
    suspend fun getDisplayName(uri: Uri): String? = withContext(ioContext) {
        // Only the first row is read, and a null cursor or an empty result gives null; use closes
        // the cursor in every case.
        contentResolver.query(uri, PROJ_DISPLAY_NAME, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    }

    private companion object {
        private val PROJ_DISPLAY_NAME = arrayOf(MediaStore.MediaColumns.DISPLAY_NAME)
    }
}
