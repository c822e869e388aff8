/*
 * Wraps a Uri so it can be passed in a Parcel. writeToParcel writes the Uri as a nested
 * Parcelable, and CREATOR reads it back with this class's class loader.
 */
package de.zalrevan.pto.preferences

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

data class ZipFileLocation(
    val uri: Uri,
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(uri, flags)
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<ZipFileLocation> =
            object : Parcelable.Creator<ZipFileLocation> {
                override fun createFromParcel(parcel: Parcel): ZipFileLocation {
                    // The !! throws on a null Uri, which writeToParcel never writes because uri is
                    // non-null.
                    return ZipFileLocation(
                        uri = parcel.readParcelable(ZipFileLocation::class.java.classLoader)!!,
                    )
                }

                override fun newArray(size: Int): Array<ZipFileLocation?> {
                    return Array<ZipFileLocation?>(size) { null }
                }
            }
    }
}
