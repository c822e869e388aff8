/*
 * Turns page text into reminders and back. parseReminders finds event lines with EVENT_REGEX,
 * places the time on the page's date and lets parseTail split the rest into specs and title. Each
 * spec becomes one Parcelable Reminder that can travel in intents. formatReminder rebuilds an
 * event line for the editor, and indexOfEventByTime and parseEventTextType find and decode events
 * in edited text.
 */
package de.zalrevan.pto.reminder

import android.os.Parcel
import android.os.Parcelable
import android.text.Editable
import de.zalrevan.pto.page.content.EventContent
import de.zalrevan.pto.page.content.TextType
import de.zalrevan.pto.preferences.PtoPreferences
import de.zalrevan.pto.util.TimeProvider
import de.zalrevan.pto.util.toDateTimeOnPage
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

/**
 * Reads the events of the pages: a line "@H:mm", then reminder specs such as "-15m" with "!"
 * (rings) or "?" (silent) flags, then the title.
 */
class ReminderParser(@Suppress("unused") private val timeProvider: TimeProvider) {

    fun parseReminders(pages: Map<LocalDate, String?>, preferences: PtoPreferences): List<Reminder> = buildList {
        for ((date, content) in pages) {
            for (lineStr in content.orEmpty().lineSequence()) {
                val timeMatch = EVENT_REGEX.find(lineStr) ?: continue
                val time = try {
                    LocalTime.parse(timeMatch.groupValues[1], TIME_FORMAT)
                } catch (e: DateTimeParseException) {
                    null
                } ?: continue
                val dateTime = time.toDateTimeOnPage(date, preferences.newpageTime)
                // Group 2 always takes part, since .* may match empty, so the !! holds. Its start
                // is where the specs begin in the line.
                val specParts = timeMatch.groups[2]!!
                val (spec, description) = lineStr.parseTail(specParts.range.first)
                // One reminder per spec entry.
                spec.forEach { reminderSpec ->
                    add(Reminder(
                        dateTime,
                        dateTime.atZone(ZoneId.systemDefault()).toInstant(),
                        reminderSpec.duration,
                        reminderSpec.flags,
                        description.trim(),
                        date,
                    ))
                }
            }
        }
    }

    /**
     * duration is the signed offset, zero for a bare flag or the empty default. range covers the
     * offset and flags in the scanned string. source is the trimmed token that formatReminder
     * writes back.
     */
    data class ReminderSpec(
        val duration: Duration,
        val flags: String,
        val range: IntRange,
        val source: String,
    )

    /**
     * targetInstant is targetTime in the system default zone at parse time. A "-15m" spec gives
     * reminderOffset -15 minutes, which puts reminderInstant 15 minutes before targetInstant.
     */
    data class Reminder(
        val targetTime: LocalDateTime,
        val targetInstant: Instant,
        val reminderOffset: Duration,
        val flags: String,
        val title: String,
        val pageDate: LocalDate,
    ) : Parcelable {
        /** When the reminder notifies: its offset from the event time. */
        val reminderInstant: Instant get() = targetInstant.plusMillis(reminderOffset.inWholeMilliseconds)

        /** "!" makes a reminder ring (AlarmService) instead of only notifying. */
        val isForeground: Boolean get() = "!" in flags

        override fun describeContents(): Int = 0

        /**
         * The field order must match createFromParcel. this.flags is the reminder's string,
         * because the Int parameter is also named flags. The offset is written as whole
         * milliseconds.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeSerializable(targetTime)
            dest.writeSerializable(targetInstant)
            dest.writeLong(reminderOffset.inWholeMilliseconds)
            dest.writeString(this.flags)
            dest.writeString(title)
            dest.writeSerializable(pageDate)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Reminder> {
                @Suppress("DEPRECATION")
                override fun createFromParcel(parcel: Parcel) = Reminder(
                    parcel.readSerializable() as LocalDateTime,
                    parcel.readSerializable() as Instant,
                    parcel.readLong().milliseconds,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readSerializable() as LocalDate,
                )

                override fun newArray(size: Int): Array<Reminder?> = arrayOfNulls(size)
            }
        }
    }

    companion object {
        /**
         * H takes one or two hour digits, so "9:05" and "09:05" both parse; formatting always
         * writes "9:05".
         */
        val TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("H:mm")

        /** An event line: group 1 the time, group 2 the specs and the title. */
        val EVENT_REGEX = Regex("""^@(\d{1,2}:\d{2})(.*)$""", RegexOption.MULTILINE)

        /** Flags standing right after the time, with an optional sign: group 1. */
        val FLAG_REGEX = Regex("""([+-]?[!?]?)""")

        /** A reminder spec: group 1 the signed offset such as "-1h30m", group 2 its flags. */
        val DURATION_REGEX = Regex("""\s*([+-](?:\d+[dhms])+)([!?]*)(?=\s|$)""")

        fun formatReminder(eventContent: EventContent, cursorPosition: Int): Pair<String, Int?> {
            val title = eventContent.title
            val timeText = eventContent.time.format(TIME_FORMAT)
            val sb = StringBuilder().apply {
                append("@").append(timeText)
            }
            // cursorPosition is a reminder index, not a character offset. With no reminders and index 0,
            // the cursor lands right after the time, e.g. after "@09:00".
            var newCursorPos: Int? = if (eventContent.reminders.isEmpty() && cursorPosition == 0) {
                sb.length
            } else {
                null
            }
            // The first reminder is only written as a flag, with no leading space, when the list has at
            // most one entry or that first entry is non-empty.
            val showFlags = eventContent.reminders.size <= 1 || eventContent.reminders.first().isNotEmpty()

            // A lone empty entry also matches FLAG_REGEX and adds nothing, so an event without
            // reminders comes back as "@time title". An empty first entry among several gets "
            // -0m".
            eventContent.reminders.forEachIndexed { i, it ->
                if (i == 0 && showFlags && FLAG_REGEX.matches(it)) {
                    sb.append(it)
                } else if (it.isEmpty()) {
                    sb.append(" -0m")
                } else {
                    sb.append(" ").append(it)
                }
                // Records the text length just after the reminder at the cursor index. It stays null when
                // the index matches no reminder.
                if (i == cursorPosition) {
                    newCursorPos = sb.length
                }
            }

            if (title.isNotEmpty()) {
                sb.append(" ").append(title)
            }
            return Pair(sb.toString(), newCursorPos)
        }

        /**
         * Reads from startIndex: one optional bare flag, then DURATION_REGEX specs, each anchored
         * where the last one ended. The regex lookahead rejects a token glued to more text.
         * Everything after the last spec is the title, untrimmed. Example: on " -15m! -1h Call"
         * the flag step matches empty, then come -15m with "!" and -1h with no flags, leaving "
         * Call".
         */
        fun String.parseTail(startIndex: Int): Pair<List<ReminderSpec>, String> {
            val text = this
            var reminders = mutableListOf<ReminderSpec>()
            var i = startIndex
            FLAG_REGEX.matchAt(text, i)?.let { match ->
                val flag = match.groupValues[1]
                if (flag.isNotEmpty()) {
                    reminders.add(
                        ReminderSpec(0.seconds, flag, match.groups[1]!!.range, match.value.trim())
                    )
                    i = match.range.last + 1
                }
            }
            while (i < text.length) {
                val match = DURATION_REGEX.matchAt(text, i) ?: break
                val groups = match.groups
                val durationStr = match.groupValues[1]
                // This startIndex shadows the parameter and marks where the current digit run
                // begins; sign is set on the first character.
                var sign = 0L
                var prev = 0L
                var startIndex = 0
                for (j in durationStr.indices) {
                    val c = durationStr[j]
                    // Sums each number times its unit letter, then applies the sign. For example, "-1h30m"
                    // gives 1*3600 + 30*60 = 5400, stored as -5400 seconds.
                    val unit = if (j == 0) {
                        sign = 1L
                        if (durationStr.startsWith("-")) {
                            sign = -1
                        } else if (!durationStr.startsWith("+")) {
                            // A duration token must begin with '+' or '-'; any other first character
                            // throws instead of being skipped.
                            throw IllegalArgumentException("invalid character: $c")
                        }
                        startIndex++
                        continue
                    } else if (c.isDigit()) {
                        continue
                    } else {
                        when (c) {
                            's' -> 1L
                            'm' -> 60L
                            'h' -> 3600L
                            'd' -> 86400L
                            else -> throw IllegalArgumentException("invalid character: $c")
                        }
                    }
                    // Digits between the previous unit letter (or the sign) and this one. startIndex then
                    // moves past the letter.
                    val s = durationStr.substring(startIndex, j)
                    // A digit run beyond Long's range makes toLong throw NumberFormatException.
                    prev += s.toLong() * unit
                    startIndex = j + 1
                }
                reminders.add(ReminderSpec(
                    (prev * sign).seconds,
                    match.groupValues[2],
                    groups[1]!!.range.first..groups[2]!!.range.last,
                    match.value.trim(),
                ))
                // matchAt only matches at this exact index, so any text between specs ends the
                // loop.
                i = match.range.last + 1
            }
            // An event with no reminders still gets one empty spec, so callers always see at least one
            // entry. formatReminder writes an empty entry back as " -0m".
            if (reminders.isEmpty()) {
                reminders = mutableListOf(
                    ReminderSpec(0.seconds, "", IntRange.EMPTY, "")
                )
            }
            return Pair(reminders, text.substring(i))
        }

        /**
         * With MULTILINE, ^ matches at every line start of the edited text, and the returned
         * offset points at the "@".
         */
        fun indexOfEventByTime(text: Editable, findTime: LocalTime): Int? {
            // Events whose time fails to parse are skipped. The result is the start offset of the first
            // event with the given time, or null.
            return EVENT_REGEX.findAll(text)
                .firstOrNull {
                    val time = try {
                        LocalTime.parse(it.groupValues[1], TIME_FORMAT)
                    } catch (e: DateTimeParseException) {
                        null
                    }
                    time == findTime
                }
                ?.groups?.first()?.range?.first
        }

        /**
         * cursorPos is compared with spec ranges taken relative to the match start, so it must be
         * given in those coordinates too. The result holds the match's start and exclusive end,
         * its text, the parsed content and the reminder index.
         */
        fun MatchResult.parseEventTextType(cursorPos: Int): TextType.Event? {
            val time = try {
                LocalTime.parse(groupValues[1], TIME_FORMAT)
            } catch (e: DateTimeParseException) {
                null
            } ?: return null
            // parseTail works on the matched text alone, so the tail offset is made relative to the match
            // start.
            val (reminders, extra) = value.parseTail(groups[2]!!.range.first - range.first)
            // Picks the first reminder whose exclusive end reaches the cursor. It steps back one when the
            // cursor lies more than one character before that reminder's start. If no reminder qualifies,
            // the cursor counts as after all of them.
            var reminderIndex = reminders.indexOfFirst { spec -> spec.range.last + 1 >= cursorPos }
            // Example on "@9:00 -15m -1h Call", with spec ranges 6..9 and 11..13: cursor 3 gives
            // -1, before the first; 10 gives 0; 11 gives 1; 16 gives 2, after both.
            if (reminderIndex < 0) {
                reminderIndex = reminders.size
            } else if (reminders[reminderIndex].range.first - 1 >= cursorPos) {
                reminderIndex--
            }
            return TextType.Event(
                range.first,
                range.last + 1,
                groupValues[0],
                EventContent(
                    time = time,
                    reminders = reminders.map { it.source },
                    title = extra.trim(),
                ),
                reminderIndex,
            )
        }
    }
}
