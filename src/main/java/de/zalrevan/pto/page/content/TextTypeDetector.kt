/*
 * Recognizes typed spans in text (dates, clock times, events and links) through small regex-backed
 * detectors. Each detector pairs a regex with a create method that turns one match into a TextType
 * or rejects it by returning null. DETECTOR_GROUP_SEQ arranges them as ordered groups of lazy
 * sequences: date first, then time, then event, and the three link forms together last. Event
 * parsing is handed to ReminderParser.
 */
package de.zalrevan.pto.page.content

import android.text.TextUtils
import de.zalrevan.pto.reminder.ReminderParser
import java.time.DateTimeException
import java.time.LocalDate
import java.time.LocalTime
import java.util.regex.Pattern

class TextTypeDetector {

    companion object {

        /**
         * The group order is fixed as date, time, event, links, and each group is turned into a
         * Sequence so its detectors can be walked lazily.
         */
        internal val DETECTOR_GROUP_SEQ = listOf(
            listOf(DateDetector),
            listOf(TimeDetector),
            listOf(EventDetector),
            listOf(MdLinkDetector(), SimpleLinkDetector(), CodeDetector()),
        ).map { it.asSequence() }

        internal interface Detector {
            /**
             * Returning null rejects a match, so text that only fits the pattern does not become a
             * span. Of the detectors here, only the event detector uses textIndex.
             */
            fun create(result: MatchResult, textIndex: Int): TextType?
            val regex: Regex
        }

        private object DateDetector : Detector {
            override val regex = Regex("""(\d+)-(\d{1,2})-(\d{1,2})""")
            override fun create(result: MatchResult, textIndex: Int): TextType? = run {
                // toIntOrNull gives null for digit runs too long for an Int, such as a 12-digit
                // year, and the match is then rejected.
                val year = result.groupValues[1].toIntOrNull() ?: return null
                val month = result.groupValues[2].toIntOrNull() ?: return null
                val day = result.groupValues[3].toIntOrNull() ?: return null
                // LocalDate.of throws on impossible dates such as 2023-2-30, and the catch turns
                // that into a rejected match.
                val date = try {
                    LocalDate.of(year, month, day)
                } catch (e: DateTimeException) {
                    return null
                }
                // The end passed is exclusive: "2024-3-5" found at index 0 has range 0..7, which
                // gives start 0 and end 8.
                return@run TextType.Date(
                    result.range.first,
                    result.range.last + 1,
                    result.value,
                    date)
            }
        }

        internal object TimeDetector : Detector {
            /**
             * With MULTILINE, ^ matches at every line start, so an "@" joins the span only when it
             * opens a line. A bare "9:5" still matches.
             */
            override val regex = Pattern.compile("""(?:^@)?(\d{1,2}):(\d{1,2})""", Pattern.MULTILINE).toRegex()
            override fun create(result: MatchResult, textIndex: Int): TextType? = run {
                val hour = result.groupValues[1].toIntOrNull() ?: return null
                val minute = result.groupValues[2].toIntOrNull() ?: return null
                val time = try {
                    // Out-of-range parts like 24:00 or 7:60 make LocalTime.of throw, so the match
                    // is dropped. "9:5" becomes 09:05.
                    LocalTime.of(hour, minute)
                } catch (e: DateTimeException) {
                    return null
                }
                return@run TextType.Time(
                    result.range.first,
                    result.range.last + 1,
                    result.value,
                    time)
            }
        }

        private object EventDetector : Detector {
            override val regex = ReminderParser.EVENT_REGEX
            /**
             * The match and textIndex go straight to ReminderParser's extension, which decides the
             * TextType or null.
             */
            override fun create(result: MatchResult, textIndex: Int) =
                with(ReminderParser) { result.parseEventTextType(textIndex) }
        }

        private class MdLinkDetector : Detector {
            /**
             * Matches "[text](uri)", where the text cannot contain ']' and the uri cannot contain
             * ')'. For example, "[a](b)" gives text "a" and uri "b".
             */
            override val regex = Regex("""\[([^]]+)]\(([^)]+)\)""")
            override fun create(result: MatchResult, textIndex: Int) = TextType.Link(
                result.range,
                result.value,
                result.groupValues[1],
                result.groupValues[2],
            )
        }

        private class SimpleLinkDetector : Detector {
            /**
             * Matches the angle-bracket form "<uri>" with no whitespace or '>' inside, and leaves
             * the link text empty.
             */
            override val regex = Regex("""<([^\s>]+)>""")
            override fun create(result: MatchResult, textIndex: Int) = TextType.Link(
                range = result.range,
                source = result.value,
                text = "",
                uri = result.groupValues[1],
            )
        }

        // Service URIs like "scheme:target"; a purely numeric scheme is not a link
        private class CodeDetector : Detector {
            /**
             * Matches a scheme of a letter followed by at least one more letter or dot, then a
             * colon and a target whose last character must be a word character, '/', '#', '=' or
             * '%'. Trailing punctuation therefore stays out: "geo:1,2." matches "geo:1,2".
             */
            override val regex = Regex("""(\b[a-zA-Z][a-zA-Z.]+):\S+[\w/#=%]""")
            override fun create(result: MatchResult, textIndex: Int): TextType? {
                if (TextUtils.isDigitsOnly(result.groupValues[1])) return null
                // The whole match serves as both source and uri, and the text is null.
                return TextType.Link(
                    range = result.range,
                    source = result.value,
                    text = null,
                    uri = result.value,
                )
            }
        }
    }
}
