/*
 * Defines the kinds of search token (plain text, an error carrying a color and a throwable, and a
 * compiled regex), each able to be written to a Parcel and rebuilt from it. Every subclass's
 * writeToParcel writes its fields in a fixed order, and its CREATOR reads them back in that same
 * order. isLong is decided per kind rather than from shared state.
 */
package de.zalrevan.pto.search

import android.os.Parcel
import android.os.Parcelable

sealed class SearchToken : Parcelable {
    abstract val isLong: Boolean

    data class PlainToken(val text: String) : SearchToken() {
        /**
         * Long means more than two characters: "ab" is not long, "abc" is.
         */
        override val isLong: Boolean get() = text.length > 2

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(text)
        }

        override fun describeContents(): Int = 0

        companion object {
            @JvmField
            @Suppress("unused")
            val CREATOR = object : Parcelable.Creator<PlainToken> {
                override fun createFromParcel(parcel: Parcel): PlainToken =
                    PlainToken(parcel.readString()!!)

                override fun newArray(size: Int): Array<out PlainToken?> = arrayOfNulls(size)
            }
        }

        override fun toString() = "PlainToken(text=$text)"
    }

    data class ErrorToken(
        val text: String,
        val color: Int,
        val throwable: Throwable,
    ) : SearchToken() {
        /**
         * An error token never counts as long, whatever its text.
         */
        override val isLong: Boolean get() = false

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(text)
            dest.writeInt(color)
            // Java serialization fails here if anything reachable from the throwable, such as its
            // cause, is not serializable.
            dest.writeSerializable(throwable)
        }

        override fun describeContents(): Int = 0

        companion object {
            @JvmField
            @Suppress("unused")
            val CREATOR = object : Parcelable.Creator<ErrorToken> {
                // Reads string, int, then serializable, mirroring writeToParcel; changing either
                // order alone would misread the parcel.
                override fun createFromParcel(parcel: Parcel): ErrorToken = ErrorToken(
                    parcel.readString()!!,
                    parcel.readInt(),
                    parcel.readSerializable() as Throwable,
                )

                override fun newArray(size: Int): Array<out ErrorToken?> = arrayOfNulls(size)
            }
        }

        override fun toString() = "ErrorToken(text=$text, color=$color, throwable=$throwable)"
    }

    class RegexToken(val regex: Regex) : SearchToken() {
        /**
         * A regex counts as long regardless of its pattern's length.
         */
        override val isLong: Boolean get() = true

        // Regex has no structural equality, so tokens are compared by pattern.
        override fun equals(other: Any?): Boolean {
            if (other === this) return true
            if (other !is RegexToken) return false
            return regex.pattern == other.regex.pattern
        }

        /**
         * Hashes only the pattern so it agrees with equals; regexes that differ only in options
         * are therefore equal.
         */
        override fun hashCode(): Int = regex.pattern.hashCode()

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeSerializable(regex)
        }

        override fun describeContents(): Int = 0

        companion object {
            @JvmField
            @Suppress("unused")
            val CREATOR = object : Parcelable.Creator<RegexToken> {
                override fun createFromParcel(parcel: Parcel): RegexToken =
                    RegexToken(parcel.readSerializable() as Regex)

                override fun newArray(size: Int): Array<out RegexToken?> = arrayOfNulls(size)
            }
        }

        override fun toString() = "RegexToken(regex=$regex)"
    }
}
