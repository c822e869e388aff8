/*
 * An EditText that keeps a fixed prefix at the start of its text. Setting textPrefix inserts the
 * prefix, attaches the selection watcher over the whole text, and installs a filter that rejects
 * edits beginning inside the prefix. It also records whether the selection really moved, so
 * text-handle haptics fire only on a real move.
 */
package de.zalrevan.pto.quicknotes

import android.content.Context
import android.text.InputFilter
import android.text.Spannable
import android.util.AttributeSet
import android.view.HapticFeedbackConstants
import androidx.appcompat.widget.AppCompatEditText

class QuickNoteEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs, 0) {

    private val preventSelectionSpan = PreventPrefixSelectionSpan().apply {
        textPrefix = ""
    }
    var textPrefix: String = ""
        set(newPrefix) {
            field = newPrefix
            preventSelectionSpan.textPrefix = newPrefix

            val text = text!!
            text.insert(0, newPrefix)
            // INCLUSIVE_INCLUSIVE lets the span grow with text typed at either end, so the watcher
            // keeps covering the whole text.
            text.setSpan(preventSelectionSpan, 0, text.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)

            // Assigning filters replaces any filters set earlier.
            filters = arrayOf(InputFilter { _, _, _, dest, dstart, dend ->
                // prevent inserting or deleting text in prefix
                if (dstart < newPrefix.length) {
                    // Returning the original range undoes the edit. For example, a backspace
                    // removing index 6 of a 7-character prefix is put back.
                    return@InputFilter dest.subSequence(dstart, dend)
                }
                null
            })
        }

    var selDidChange = false
    private val initialized = true
    private var prevSelStart = -1
    private var prevSelEnd = -1

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        // called from the super constructor before the fields are initialized
        if (!initialized || (selStart >= textPrefix.length && selEnd >= textPrefix.length)) {
            // A selection reaching into the prefix leaves selDidChange and the stored positions
            // unchanged.
            selDidChange = selStart != prevSelStart || selEnd != prevSelEnd
            prevSelStart = selStart
            prevSelEnd = selEnd
        }
        super.onSelectionChanged(selStart, selEnd)
    }

    // Skip text handle feedback when the selection was not actually moved
    override fun performHapticFeedback(feedbackConstant: Int, flags: Int): Boolean {
        return if (feedbackConstant == HapticFeedbackConstants.TEXT_HANDLE_MOVE && !selDidChange) {
            false
        } else {
            super.performHapticFeedback(feedbackConstant, flags)
        }
    }
}
