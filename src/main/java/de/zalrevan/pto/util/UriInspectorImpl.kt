package de.zalrevan.pto.util

import android.content.ContentResolver
import android.provider.MediaStore
import kotlin.coroutines.CoroutineContext

class UriInspectorImpl(
    private val contentResolver: ContentResolver,
    private val ioContext: CoroutineContext,
) {

    private companion object {
        /**
         * Projection requesting only the display-name column.
         */
        private val PROJ_DISPLAY_NAME = arrayOf(MediaStore.MediaColumns.DISPLAY_NAME)
    }
}
