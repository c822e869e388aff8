/*
 * View and window helpers. They run a coroutine tied to attach state, set soft-input state bits,
 * show the keyboard with retries, wait a frame and find a line range. The last picks a scroll
 * position for a NestedScrollView that brings a TextView's selection into view. repeatOnAttach
 * keeps at most one job per attach and ends only by cancellation. getWantedSelectionScrollPosition
 * reads the TextView's layout, so the view must already be laid out.
 */
package de.zalrevan.pto.util

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.Window
import android.view.WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE
import android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
import android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.android.awaitFrame
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import timber.log.Timber

/**
 * Runs [block] while the view is attached to a window, cancelling it when detached.
 */
suspend fun View.repeatOnAttach(
    block: suspend CoroutineScope.() -> Unit
): Nothing {
    // Runs on the main dispatcher so the attach callbacks and this block share the job
    // variable on one thread.
    withContext(Dispatchers.Main.immediate) {
        // Job of the block now running, shared by both callbacks and the finally block.
        var job: Job? = null
        val listener = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                job?.cancel()
                // UNDISPATCHED starts the block inside the attach callback itself. Any job
                // left from an earlier attach is cancelled first, so at most one block
                // runs at a time.
                job = launch(start = CoroutineStart.UNDISPATCHED) { block() }
            }

            override fun onViewDetachedFromWindow(v: View) {
                // Detaching stops the block, and a later attach starts a fresh one.
                job?.cancel()
                job = null
            }
        }
        // The listener is registered before the attached check, so an attach that happens
        // in between is still delivered.
        addOnAttachStateChangeListener(listener)
        try {
            if (isAttachedToWindow) {
                listener.onViewAttachedToWindow(this@repeatOnAttach)
            }
            // Never returns normally. Only cancellation of the caller ends this, and the
            // finally removes the listener and stops the running block.
            awaitCancellation()
        } finally {
            removeOnAttachStateChangeListener(listener)
            job?.cancel()
        }
    }
}

fun setSoftInputWanted(activity: Activity, wanted: Boolean) {
    activity.window.setSoftInputWanted(wanted)
}

fun Window.setSoftInputWanted(wanted: Boolean) {
    val lp = attributes
    val curMode = lp.softInputMode
    // Only the state bits are replaced. Adjust bits such as resize or pan stay as they
    // were.
    val newMode = (curMode and SOFT_INPUT_MASK_STATE.inv()) or when (wanted) {
        true -> SOFT_INPUT_STATE_ALWAYS_VISIBLE
        false -> SOFT_INPUT_STATE_ALWAYS_HIDDEN
    }
    // Skips setSoftInputMode when nothing changes, so the window is not updated without
    // need.
    if (newMode == curMode) {
        return
    }
    setSoftInputMode(newMode)
}

fun View.showSoftInput(): Boolean {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // Returns false when the input method does not accept the request.
    return imm.showSoftInput(this, 0)
}

/**
 * Requests focus for the view and shows the soft input window, retrying a few times
 * with a short delay if it doesn't succeed right away.
 *
 * @param view the view to show the soft input for
 */
suspend fun showSoftInputFromOnResume(view: View) {
    // At most four attempts: one at once and three more 40 ms apart, about 120 ms in all.
    // Failure is only logged.
    run {
        // Focus is requested once, before the first attempt. Retries repeat only showSoftInput.
        view.requestFocus()
        if (view.showSoftInput()) {
            Timber.v("showSoftInput successful on first try")
            return@run
        }

        var retries = 0
        while (retries < 3) {
            // delay suspends rather than blocks, so the thread keeps running other work between
            // attempts.
            delay(40)

            if (view.showSoftInput()) {
                Timber.v("showSoftInput successful on retry %d", retries + 1)
                return@run
            }
            retries++
        }

        Timber.w("showSoftInput not successful")
    }
}

suspend fun awaitPostFrame() {
    // Yielding after the frame lets other work already queued on the dispatcher run before
    // the caller resumes.
    awaitFrame()
    yield()
}

fun CharSequence.lineRangeAt(index: Int): IntRange {
    // The range starts after the newline before index, or at 0 with none, and ends at the newline
    // after it, or at length with none. The end is exclusive.
    val startIndex = lastIndexOf('\n', startIndex = index - 1)
        .let { if (it < 0) 0 else it + 1 }
    val endIndex = indexOf('\n', startIndex = index)
        .let { if (it < 0) length else it }

    return (startIndex until endIndex)
}

fun NestedScrollView.getWantedSelectionScrollPosition(textView: TextView): Int? {
    val layout = textView.layout

    // Position of the text's first line within the scroll content: the view's top plus its top
    // padding, less the layout's own top padding.
    val textTop = textView.top + textView.paddingTop - layout.topPadding
    // Space kept below the selection: the view's bottom padding plus the layout's bottom padding.
    val textBottom = textView.paddingBottom + layout.bottomPadding

    // When the whole text fits in the viewport, the top is the wanted position.
    if (layout.height <= height - textTop - textBottom) {
        return 0
    }

    // Null means there is no selection, or, further down, that the range is already fully
    // visible.
    val selCursor = textView.selectionEnd
        .takeIf { it >= 0 } ?: return null
    val selStart = textView.selectionStart
    // When selectionStart lies after selectionEnd, both cursors are selectionEnd, so only that
    // line is taken.
    val startCursor = if (selStart <= selCursor) selStart else selCursor
    val endCursor = selCursor

    val startLine = layout.getLineForOffset(startCursor)
    val endLine = layout.getLineForOffset(endCursor)
    var startTop = layout.getLineTop(startLine) - textTop
    var endBottom = layout.getLineBottom(endLine) + textBottom

    // Grows the range by one line after the selection, then one before, but only while the
    // range still fits in the viewport height.
    run {
        // include whole range if it's small enough
        if (endBottom - startTop > height) return@run

        // include next line after selection
        if (endLine < layout.lineCount - 1) {
            val nextEndBottom = layout.getLineBottom(endLine + 1) + textBottom
            if (nextEndBottom - startTop > height) return@run
            endBottom = nextEndBottom
        }

        // include previous line before selection
        if (startLine > 0) {
            val nextStartTop = layout.getLineTop(startLine - 1) - textTop
            if (endBottom - nextStartTop > height) return@run
            startTop = nextStartTop
        }
    }

    // upperOffset above 0 means the range top lies below the viewport top. lowerOffset below 0
    // means its bottom lies above the viewport bottom. Example: height 500, scrollY 200, textTop
    // 20, startTop 300 and endBottom 400 give upper 120 and lower -280, so the result is null.
    val lowerOffset = endBottom + textTop - scrollY - height
    val upperOffset = startTop + textTop - scrollY

    // A range taller than the viewport is aligned to its bottom. Otherwise it scrolls to
    // whichever edge is nearer. The added textTop turns text coordinates into scroll
    // coordinates.
    return when {
        endBottom - startTop > height -> endBottom - height

        // avoid scrolling if the range is visible already
        upperOffset > 0 && lowerOffset < 0 -> return null

        // Example: upper -50 and lower 300 pick startTop, which scrolls up by 50.
        abs(lowerOffset) < abs(upperOffset) -> endBottom - height
        else -> startTop
    } + textTop
}
