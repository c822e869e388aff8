/*
 * Carries the settings for importing a zip file into an internal-storage folder through a Parcel,
 * and the writer and the CREATOR handle the same four fields in the same fixed order.
 */
package de.zalrevan.pto.backup

import android.os.Parcel
import android.os.Parcelable

import de.zalrevan.pto.preferences.FolderLocation
import de.zalrevan.pto.preferences.ZipFileLocation

data class FolderImportParams(
    val zipFileLocation: ZipFileLocation,
    val destFolder: FolderLocation.InternalStorage,
    val overwrite: Boolean,
    val tryMove: Boolean,
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(
        dest: Parcel,
        flags: Int,
    ) {
        // The zip location writes itself inline rather than as a nested parcelable, so
        // createFromParcel must read it back through ZipFileLocation.CREATOR first.
        zipFileLocation.writeToParcel(dest, flags)
        dest.writeParcelable(destFolder, flags)
        // Booleans are written as ints, 1 for true and 0 for false, and the reader takes any
        // nonzero int as true.
        dest.writeInt(if (overwrite) 1 else 0)
        dest.writeInt(if (tryMove) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FolderImportParams> =
            object : Parcelable.Creator<FolderImportParams> {
                override fun createFromParcel(parcel: Parcel): FolderImportParams {
                    return FolderImportParams(
                        ZipFileLocation.CREATOR.createFromParcel(parcel),
                        parcel.readParcelable(FolderLocation.InternalStorage::class.java.classLoader)!!,
                        parcel.readInt() != 0,
                        parcel.readInt() != 0,
                    )
                }

                override fun newArray(size: Int): Array<FolderImportParams?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
