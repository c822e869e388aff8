/*
 * Turns a button drag into repeated rewrites of one span of an EditText. On drag start, findMatch
 * locates the span at the cursor. Each move then calls step, which reshapes that span through the
 * generator's adjust or, when no spec matched, inserts text from generateNew. The handler records
 * where its text now lies as a TextType.Selection and keeps a pooled copy of the previous event
 * between calls. Calls must come as start, then moves, then end; a move without a start returns
 * false.
 */
package de.zalrevan.pto.textadjust

import android.text.Editable
import android.view.MotionEvent
import android.widget.EditText
import de.zalrevan.pto.page.content.TextType
import de.zalrevan.pto.textadjust.ButtonDragAdjustDetector.DragAdjustListener

/**
 * Adjusts one piece of text in [editText] while a button is dragged: the text the stepper finds
 * at the cursor, or a new one inserted at it. [replaceText] puts each step's text in place of the
 * previous one. [onTransaction] is told when a drag starts (true) and ends (false).
 */
class SingleTextAdjustHandler(
    private val editText: EditText,
    private val stepper: TextGeneratorStepper,
    private val replaceText: (EditText, TextType?, String) -> Unit,
    private val onTransaction: (Boolean) -> Unit,
) : DragAdjustListener {

    private var context: InplaceTextAdjuster.AdjustContext? = null
    private var startText = ""
    /** The text as last placed, null before the first step. */
    private var current: TextType? = null
    private var prevEvent: MotionEvent? = null

    override fun onDragAdjustStart(startEvent: MotionEvent) {
        onTransaction(true)
        val context = stepper.findMatch(editText.text, editText.selectionStart)
        this.context = context
        startText = editText.text.substring(context.matchStart, context.matchEnd)
        // With a matched spec, the found span counts as already placed, so the first step replaces
        // it. Without one, current stays null and the first step inserts at the cursor.
        current = if (context.acceptSpec != null) {
            TextType.Selection(context.matchStart, context.matchEnd, startText)
        } else {
            null
        }
        prevEvent?.recycle()
        prevEvent = MotionEvent.obtain(startEvent)
    }

    override fun onDragAdjust(startEvent: MotionEvent, event: MotionEvent): Boolean {
        val context = context ?: return false
        val prevEvent = prevEvent ?: return false
        val currentText = current?.source ?: ""
        val result = stepper.step(startText, currentText, startEvent, prevEvent, event, context)
        // prevEvent is replaced before the null check, so a step that yields nothing still becomes
        // the previous event for the next move.
        this.prevEvent = MotionEvent.obtain(event).also { prevEvent.recycle() }
        result ?: return false
        // Example: with nothing placed and the cursor at 5, the text "10:30" goes in at 5 and
        // current becomes 5 until 10.
        val start = current?.sourceStart ?: editText.selectionStart
        val newText = result.text.toString()
        replaceText(editText, current, newText)
        current = TextType.Selection(start, start + newText.length, newText)
        // result.selection counts from the start of the new text, and the sum is clamped to the
        // text bounds.
        editText.setSelection((start + result.selection).coerceIn(0, editText.text.length))
        return true
    }

    override fun onDragAdjustEnd(startEvent: MotionEvent, event: MotionEvent): Boolean {
        // The end event is applied as one last step before the drag state is cleared.
        val adjusted = onDragAdjust(startEvent, event) || current?.source != startText
        prevEvent?.recycle()
        prevEvent = null
        context = null
        onTransaction(false)
        return adjusted
    }
}

/** Drives a [InplaceTextAdjuster.TextGenerator]: finds the text it adjusts, then gives each step's text. */
class TextGeneratorStepper(private val generator: InplaceTextAdjuster.TextGenerator) {

    /**
     * The first accepted text around [cursor] on its line, searched within the spec's length
     * either side of it (a negative length takes the whole line); with none, an empty match at
     * the cursor.
     */
    fun findMatch(text: Editable, cursor: Int): InplaceTextAdjuster.AdjustContext {
        // On the first line, lastIndexOf finds nothing and gives -1, so lineStart is 0. lineEnd is
        // the next newline, or the text length when there is none.
        val lineStart = text.lastIndexOf('\n', cursor - 1) + 1
        val lineEnd = text.indexOf('\n', cursor).let { if (it < 0) text.length else it }
        for (spec in generator.acceptSpecs) {
            val from = if (spec.length < 0) lineStart else (cursor - spec.length).coerceAtLeast(lineStart)
            val to = if (spec.length < 0) lineEnd else (cursor + spec.length).coerceAtMost(lineEnd)
            // The regex runs on the line alone, so ranges are line-relative. A match must start in
            // from..cursor and end in cursor..to, so it touches the cursor. Example: cursor 12,
            // lineStart 10 and length 3 give 10..12 and 12..15, so group range 1..3 becomes 11
            // until 14 and is taken.
            val match = spec.regex.findAll(text.subSequence(lineStart, lineEnd))
                .map { it.groups[spec.group] ?: return@map null }
                .filterNotNull()
                .firstOrNull { it.range.first + lineStart in from..cursor && it.range.last + lineStart + 1 in cursor..to }
                ?: continue
            return InplaceTextAdjuster.AdjustContext(text, match.range.first + lineStart, match.range.last + lineStart + 1, spec)
        }
        // A null spec here makes step call generateNew.
        return InplaceTextAdjuster.AdjustContext(text, cursor, cursor, null)
    }

    fun step(
        startText: String,
        currentText: String,
        startEvent: MotionEvent,
        prevEvent: MotionEvent,
        event: MotionEvent,
        context: InplaceTextAdjuster.AdjustContext,
    ): InplaceTextAdjuster.TextWithSelection? = if (context.acceptSpec != null) {
        generator.adjust(startText, currentText, startEvent, prevEvent, event, context)
    } else {
        generator.generateNew(startEvent, event, context)
    }
}
