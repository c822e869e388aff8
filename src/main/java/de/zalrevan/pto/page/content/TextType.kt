/*
 * Represents typed spans found in text, each holding start and end positions plus the source
 * string and a payload: a date, time, event, link or bare selection. All variants are Parcelable,
 * so spans can be passed through Android bundles. withOffset returns a copy with both positions
 * moved by the same amount, leaving the payload untouched.
 */
package de.zalrevan.pto.page.content

import android.os.Parcelable

import java.time.LocalDate
import java.time.LocalTime

import kotlin.ranges.IntRange

import kotlinx.parcelize.Parcelize

sealed class TextType : Parcelable {

    abstract val sourceStart: Int
    abstract val sourceEnd: Int
    abstract val source: String

    /**
     * Each branch copies its own subclass, since the sealed base has no copy; for example, a span
     * 3 to 7 with offset 10 becomes 13 to 17. The when must list every subclass, so adding a
     * variant without a branch fails to compile.
     */
    fun withOffset(offset: Int): TextType = when (this) {
        is Date -> copy(sourceStart = sourceStart + offset, sourceEnd = sourceEnd + offset)
        is Time -> copy(sourceStart = sourceStart + offset, sourceEnd = sourceEnd + offset)
        is Event -> copy(sourceStart = sourceStart + offset, sourceEnd = sourceEnd + offset)
        is Link -> copy(sourceStart = sourceStart + offset, sourceEnd = sourceEnd + offset)
        is Selection -> copy(sourceStart = sourceStart + offset, sourceEnd = sourceEnd + offset)
    }

    /**
     * Date and Link are the only variants that also implement LinkType.
     */
    @Parcelize
    data class Date(
        override val sourceStart: Int,
        override val sourceEnd: Int,
        override val source: String,
        val date: LocalDate,
    ) : TextType(), LinkType

    @Parcelize
    data class Time(
        override val sourceStart: Int,
        override val sourceEnd: Int,
        override val source: String,
        val time: LocalTime,
    ) : TextType()

    @Parcelize
    data class Event(
        override val sourceStart: Int,
        override val sourceEnd: Int,
        override val source: String,
        val eventContent: EventContent,
        val reminderSelection: Int,
    ) : TextType()

    /**
     * The secondary constructor turns an inclusive range into positions; for example, range 4..9
     * gives sourceStart 4 and sourceEnd 10.
     */
    @Parcelize
    data class Link(
        override val sourceStart: Int,
        override val sourceEnd: Int,
        override val source: String,
        val text: String?,
        val uri: String,
    ) : TextType(), LinkType {

        // range is inclusive, sourceEnd is exclusive
        constructor(range: IntRange, source: String, text: String?, uri: String) : this(range.first, range.last + 1, source, text, uri)
    }

    @Parcelize
    data class Selection(
        override val sourceStart: Int,
        override val sourceEnd: Int,
        override val source: String,
    ) : TextType()
}
