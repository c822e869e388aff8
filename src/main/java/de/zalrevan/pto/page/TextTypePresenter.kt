/*
 * Classifies the line holding the current text selection into text types (times, events, dates,
 * links, a plain selection) and turns user actions into start events. Content changes are
 * throttled and classified into a shared state flow. Each action instead reads the latest content
 * once, classifies it again and emits a wrapped StartEvent. All actions run through
 * launchInteractionJob, so starting one cancels any action still running, and startEvent replays
 * the last two events to new collectors.
 */
package de.zalrevan.pto.page

import android.net.Uri
import de.zalrevan.pto.page.content.LinkType
import de.zalrevan.pto.page.content.TextType
import de.zalrevan.pto.page.content.TextTypeDetector
import de.zalrevan.pto.page.content.TextTypeDetector.Companion.TimeDetector
import de.zalrevan.pto.util.DATE_REGEX
import de.zalrevan.pto.util.Event
import de.zalrevan.pto.util.lineRangeAt
import de.zalrevan.pto.util.throttle
import java.time.DateTimeException
import java.time.LocalDate
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn

class TextTypePresenter(
    scope: CoroutineScope,
    private val computeContext: CoroutineContext,
    private val content: Flow<StringWithSelection>,
) {
    /**
     * Every coroutine launched here, including the sharing coroutine behind textTypes, runs with
     * computeContext added to the caller's scope.
     */
    private val scope = scope + computeContext

    private val textTypeDetector = TextTypeDetector()

    /**
     * Sharing stops 5 seconds after the last subscriber leaves. With a replay expiration of 0, the
     * value then resets to the empty list at once, so a late subscriber never sees stale types.
     */
    val textTypes: StateFlow<List<TextType>> = channelFlow {
        content.throttle(300L).collect { selection ->
            send(getLinks(selection))
        }
    }
        .buffer(0)
        .stateIn(this.scope, SharingStarted.WhileSubscribed(5000L, 0L), emptyList())

    /**
     * A replay of 2 lets a collector that subscribes after an emission still receive the last two
     * events.
     */
    private val _startEvent = MutableSharedFlow<Event<StartEvent>>(replay = 2)
    val startEvent: Flow<Event<StartEvent>> = _startEvent

    private var navigationJob: Job? = null

    /**
     * Cancelling first keeps at most one action in flight, so a second tap replaces the first
     * one's pending work.
     */
    fun launchInteractionJob(block: suspend () -> Unit) {
        navigationJob?.cancel()
        navigationJob = scope.launch { block() }
    }

    fun editSelectedLink() {
        launchInteractionJob {
            val content = content.first()
            val links = getLinks(content)
            _startEvent.emit(Event(StartEvent.LinkEditor(links)))
        }
    }

    fun onTimeClick() {
        launchInteractionJob {
            val content = content.first()
            val links = getLinks(content)
            // The first detected Time opens its editor; with no Time, a new time is inserted
            // instead.
            val startEvent = links.firstNotNullOfOrNull { it as? TextType.Time }?.let { StartEvent.TimeEditor(it) }
                ?: StartEvent.InsertTime
            _startEvent.emit(Event(startEvent))
        }
    }

    fun copyLink() {
        launchInteractionJob {
            val content = content.first()
            val link = withContext(computeContext) {
                getLinks(content).firstNotNullOfOrNull { it as? LinkType }
            } ?: return@launchInteractionJob
            // A Date copies its original source text, while a Link copies its uri string.
            val uri = when (link) {
                is TextType.Date -> link.source
                is TextType.Link -> link.uri
            }
            _startEvent.emit(Event(StartEvent.SetClipboardText(uri)))
        }
    }

    fun editEvent() {
        launchInteractionJob {
            val content = content.first()
            // Without a detected event, the action ends and emits nothing.
            val event = getLinks(content).firstNotNullOfOrNull { it as? TextType.Event }
                ?: return@launchInteractionJob
            _startEvent.emit(Event(StartEvent.EventEditor(event)))
        }
    }

    fun openLink() {
        launchInteractionJob {
            val navContent = content.first()
            val link = withContext(computeContext) {
                getLinks(navContent).firstNotNullOfOrNull { it as? LinkType }
            } ?: return@launchInteractionJob
            val startEvent: StartEvent = when (link) {
                is TextType.Date -> StartEvent.Date(link.date)
                is TextType.Link -> {
                    val uri = Uri.parse(link.uri)
                    // A link whose uri encodes a date opens that date rather than the uri itself.
                    dateFromUri(uri)?.let { StartEvent.Date(it) } ?: StartEvent.Link(uri)
                }
            }
            _startEvent.emit(Event(startEvent))
        }
    }

    /** Parses `date:` and `diary://date/` uris into a date, or null if the uri is no valid date. */
    private fun dateFromUri(uri: Uri): LocalDate? {
        // Both accepted forms yield three strings, read in order as year, month and day. Capture
        // groups 1 to 3 of DATE_REGEX are used for the date scheme, and exactly three path
        // segments for the diary scheme.
        val parts: List<String> = when {
            "date".equals(uri.scheme, ignoreCase = true) -> {
                val match = DATE_REGEX.matchEntire(uri.schemeSpecificPart ?: "") ?: return null
                match.groupValues.subList(1, 4)
            }
            "diary".equals(uri.scheme, ignoreCase = true) && uri.authority == "date" -> {
                uri.pathSegments.takeIf { it.size == 3 } ?: return null
            }
            else -> return null
        }
        // Any non-numeric part gives null rather than an exception.
        val year = parts[0].toIntOrNull() ?: return null
        val month = parts[1].toIntOrNull() ?: return null
        val day = parts[2].toIntOrNull() ?: return null
        // Numbers that form no real date, such as month 13 or day 31 in a 30-day month, throw
        // DateTimeException and give null.
        return try {
            LocalDate.of(year, month, day)
        } catch (e: DateTimeException) {
            null
        }
    }

    /**
     * Returns the classified types, plus a Time taken from the start of a detected event when no
     * Time was found on its own.
     */
    private fun getLinks(content: StringWithSelection): List<TextType> {
        val detectedTypes = classifyContent(content)
        if (detectedTypes.any { it is TextType.Time }) return detectedTypes
        val event = detectedTypes.firstNotNullOfOrNull { it as? TextType.Event } ?: return detectedTypes
        // an event without a detected time may still start with a time
        val match = TimeDetector.regex.matchAt(event.source, 0) ?: return detectedTypes
        // Positions found in the event's source are moved by sourceStart so they match the rest of
        // the results.
        val time = TimeDetector.create(match, match.range.last + 1)
            ?.withOffset(event.sourceStart) as TextType.Time?
        return if (time != null) detectedTypes + time else detectedTypes
    }

    private fun classifyContent(content: StringWithSelection): List<TextType> {
        val text = content.text
        val offset = content.start
        val selectionEnd = content.end
        val lineRange = text.lineRangeAt(offset)
        // Only a selection ending on its own line is classified. For a line range of 10..19, a
        // selection end of 20 passes, while 21 yields an empty list.
        return if (!lineRange.isEmpty() && lineRange.last >= selectionEnd - 1) {
            val lineStart = lineRange.first
            val line = text.substring(lineRange)
            // Selection bounds become line-relative, so with lineStart 10 a selection of 12..15
            // becomes 2..5.
            val lineSelectionStart = offset - lineStart
            val lineSelectionEnd = selectionEnd - lineStart
            buildList {
                // per group, the first detector with a match covering the selection wins
                for (group in TextTypeDetector.DETECTOR_GROUP_SEQ) {
                    // A match covers the selection when it starts at or before the selection start
                    // and its exclusive end reaches the selection end.
                    group.firstNotNullOfOrNull { detector ->
                        detector.regex.findAll(line)
                            .firstOrNull { it.range.first <= lineSelectionStart && it.range.last + 1 >= lineSelectionEnd }
                            ?.let { detector.create(it, lineSelectionStart) }
                            ?.withOffset(lineStart)
                    }?.let { add(it) }
                }
                // A bare caret adds no Selection, and the Selection's bounds are shifted back to
                // whole-text offsets.
                if (lineSelectionStart < lineSelectionEnd) {
                    add(TextType.Selection(lineSelectionStart + lineStart, lineStart + lineSelectionEnd,
                        line.substring(lineSelectionStart, lineSelectionEnd)))
                }
            }
        } else emptyList()
    }

}
