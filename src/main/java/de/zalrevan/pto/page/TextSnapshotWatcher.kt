/*
 * Collects text and selection changes from the editor and reports them to changeListener as one
 * EditorTextSnapshot per main-loop turn. afterTextChanged and the selection span callbacks call
 * scheduleUpdate, which posts at most one pending runnable; the runnable builds the snapshot from
 * the current text, the latest transaction tag, the change id and the selection captured by filter
 * before the burst. notifyContentReplaced drops a pending report without notifying, and
 * onCommandPerformed delivers a pending report at once.
 */
package de.zalrevan.pto.page

import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.Selection
import android.text.SpanWatcher
import android.text.Spannable
import android.text.Spanned
import android.text.TextWatcher
import android.widget.TextView
import androidx.core.os.HandlerCompat

class TextSnapshotWatcher(
    val textView: TextView,
    private val changeListener: ((snapshot: EditorTextSnapshot) -> Unit)?,
) : SpanWatcher, TextWatcher {

    /**
     * While true, scheduleUpdate posts nothing, so changes made then produce no snapshot unless a
     * later change schedules one.
     */
    var isBlockingTextChangeEvents: Boolean = false

    private var lastTextString: String? = null
    private var lastSelectionStart: Int = -1
    private var lastSelectionEnd: Int = -1
    private var currentSelectionStart: Int = -1
    private var currentSelectionEnd: Int = -1

    private var isUpdateScheduled: Boolean = false
    /**
     * Posts asynchronous messages to the main looper, so snapshots are always built and delivered
     * on the main thread.
     */
    private val handler: Handler = HandlerCompat.createAsync(Looper.getMainLooper())
    private val updateRunnable: Runnable = Runnable(::onUpdateRunnable)

    /** The tag that the changes of a transaction carry, -1 outside one. */
    var transactionTag: Int = -1
    private var lastTransactionTag: Int = -1
    private var lastChangeId: Int = -1
    private var preSelectionStart: Int = -1
    private var preSelectionEnd: Int = -1

    private fun onUpdateRunnable() {
        isUpdateScheduled = false
        val text = textView.text
        lastTextString = text.toString()
        lastSelectionStart = currentSelectionStart
        lastSelectionEnd = currentSelectionEnd
        changeListener?.invoke(EditorTextSnapshot(text, lastTransactionTag, lastChangeId, preSelectionStart, preSelectionEnd))
    }

    /**
     * Sees each edit before it is applied (as the editor's InputFilter) and accepts it unchanged.
     * The selection before the first edit of a burst is the one undo restores.
     */
    fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        // The selection is captured only while nothing is pending. For example, with the cursor at
        // 5, typing "ab" records 5..5 on the first edit; the second edit finds an update already
        // scheduled and keeps 5..5.
        if (!isUpdateScheduled) {
            preSelectionStart = Selection.getSelectionStart(dest)
            preSelectionEnd = Selection.getSelectionEnd(dest)
        }
        // Returning null accepts the source text unchanged.
        return null
    }

    /** A command (paste, generated text) is its own change: typing still pending is reported first. */
    fun onCommandPerformed() {
        // Runs the pending report synchronously so earlier typing is delivered as its own snapshot
        // before the command's change is scheduled.
        if (isUpdateScheduled) {
            handler.removeCallbacks(updateRunnable)
            onUpdateRunnable()
        }
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun afterTextChanged(s: Editable) {
        lastTextString = null
        scheduleUpdate()
    }

    fun notifyContentReplaced(
        textString: String,
        selectionStart: Int,
        selectionEnd: Int,
        changeId: Int,
    ) {
        // -1 stands for no selection; lower values throw IllegalArgumentException.
        require(selectionStart >= -1)
        require(selectionEnd >= -1)
        // Content set here is not reported as an edit; only changeId carries over into later
        // snapshots.
        handler.removeCallbacks(updateRunnable)
        isUpdateScheduled = false
        lastTextString = textString
        currentSelectionStart = selectionStart
        currentSelectionEnd = selectionEnd
        lastSelectionStart = selectionStart
        lastSelectionEnd = selectionEnd
        lastChangeId = changeId
    }

    override fun onSpanAdded(text: Spannable?, what: Any?, start: Int, end: Int) {
        if (what == Selection.SELECTION_START) {
            currentSelectionStart = start
        } else if (what == Selection.SELECTION_END) {
            // Selection spans are point spans, so start gives the end position too.
            currentSelectionEnd = start
        } else {
            return
        }
        scheduleUpdate()
    }

    override fun onSpanChanged(
        text: Spannable?, what: Any?, ostart: Int,
        oend: Int, nstart: Int, nend: Int,
    ) {
        if (what == Selection.SELECTION_START) {
            currentSelectionStart = nstart
        } else if (what == Selection.SELECTION_END) {
            currentSelectionEnd = nstart
        } else {
            return
        }
        scheduleUpdate()
    }

    override fun onSpanRemoved(text: Spannable?, what: Any?, start: Int, end: Int) {
        if (what == Selection.SELECTION_START) {
            // A removed selection span is recorded as -1, the same value notifyContentReplaced
            // uses for no selection.
            currentSelectionStart = -1
        } else if (what == Selection.SELECTION_END) {
            currentSelectionEnd = -1
        } else {
            return
        }
        scheduleUpdate()
    }

    fun scheduleUpdate() {
        // The tag is stored before the early return, so the most recent change decides it: tag 3
        // followed by an edit with tag -1 in the same burst yields a snapshot with -1.
        lastTransactionTag = transactionTag
        if (isUpdateScheduled || isBlockingTextChangeEvents) {
            return
        }
        isUpdateScheduled = true
        handler.post(updateRunnable)
    }
}

/** The editor's text as it changed; the selection is read from the text's spans. */
class EditorTextSnapshot(
    val text: CharSequence,
    val transactionTag: Int,
    val changeId: Int,
    val preSelectionStart: Int,
    val preSelectionEnd: Int,
)
