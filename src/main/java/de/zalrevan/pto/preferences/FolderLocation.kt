/*
 * A parcelable sealed location type, so a page location can travel in intents and saved state.
 */
package de.zalrevan.pto.preferences

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** Where pages are kept: the app's internal storage is the only place the app has. */
sealed class FolderLocation : Parcelable {
    @Parcelize
    data object InternalStorage : FolderLocation()
}
