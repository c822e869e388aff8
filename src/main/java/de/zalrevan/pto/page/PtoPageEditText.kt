package de.zalrevan.pto.page

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.getSystemService

/**
 * An EditText that shows the soft input once it is attached and focused, while
 * [wantsSoftInput] is set.
 */
class PtoPageEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs, 0) {

    /**
     * wantsSoftInput is read when the runnable runs, so clearing it within the delay cancels the
     * request.
     */
    val checkRunnable = Runnable {
        val inputMethodManager = context.getSystemService<InputMethodManager>()!!
        if (wantsSoftInput) {
            // Restarting input rebinds the input method to this field before the keyboard is
            // requested.
            inputMethodManager.restartInput(this)
            inputMethodManager.showSoftInput(
                this,
                InputMethodManager.SHOW_IMPLICIT,
            )
        }
        // Cleared last so that the next attach or focus event can schedule another check.
        checkScheduled = false
    }

    private var wantsSoftInput = false
    private var checkScheduled = false

    fun setWantsSoftInput(wantsSoftInput: Boolean) {
        // Clearing the flag stops future requests but does not hide a keyboard that is already
        // shown.
        this.wantsSoftInput = wantsSoftInput
        if (wantsSoftInput) {
            checkShowSoftInput()
        }
    }

    fun getWantsSoftInput() = wantsSoftInput

    /**
     * Schedules a check that shows the soft input, unless one is already pending.
     */
    private fun checkShowSoftInput() {
        if (!checkScheduled && wantsSoftInput) {
            // short delay so that focus and window state can settle first
            checkScheduled = true
            postDelayed(checkRunnable, 50)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        checkShowSoftInput()
    }

    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect)
        if (focused) {
            checkShowSoftInput()
        }
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (hasWindowFocus) {
            checkShowSoftInput()
        }
    }

    /**
     * Excludes this field from autofill.
     */
    override fun getAutofillType(): Int = View.AUTOFILL_TYPE_NONE
}
