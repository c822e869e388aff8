/*
 * Reports which token type the text selection currently sits in, by listening to span changes on
 * an editable. Every span add, change or removal calls scheduleCheck. That launches a coroutine
 * which waits until the lifecycle is at least started and then reads the selection info of the
 * edit text. It maps that info to one of the token types and calls the callback only when the
 * result differs from the last reported one.
 */
package de.zalrevan.pto.search

import android.text.Editable
import android.text.SpanWatcher
import android.text.Spannable
import android.widget.EditText

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withStarted

import kotlinx.coroutines.launch

class CurrentTokenTypeWatcher<S>(
    private val lifecycleOwner: LifecycleOwner,
    private val editText: EditText,
    private val tokenTypes: List<S>,
    private val onCurrentTokenTypeChanged: (S?) -> Unit,
) : SpanWatcher where S : TokenType {
    /**
     * Starts as null, so the first check that finds a type always reports it; an Unmatched
     * selection reports null.
     */
    private var currentTokenType: TokenType? = null

    fun scheduleCheck() {
        lifecycleOwner.lifecycleScope.launch {
            // only check while the view is at least started
            lifecycleOwner.withStarted {
                checkCurrentType(editText.text)
            }
        }
    }

    private fun checkCurrentType(editable: Editable) {
        val tokenTypes = tokenTypes
        with(editable.getSelectionInfo()) {
            val newCurrentTokenType = when (this) {
                is SelectionInfo.Empty -> tokenTypes.first()
                is SelectionInfo.Free -> tokenTypes.first()
                is SelectionInfo.OnSpan -> tokenTypes.find { it.color == span.backgroundColor }
                    ?: tokenTypes.first()
                is SelectionInfo.Unmatched -> null
            }
            if (currentTokenType != newCurrentTokenType) {
                currentTokenType = newCurrentTokenType
                @Suppress("UNCHECKED_CAST")
                onCurrentTokenTypeChanged(newCurrentTokenType as S?)
            }
        }
    }

    override fun onSpanChanged(text: Spannable, what: Any, ostart: Int, oend: Int, nstart: Int, nend: Int) {
        scheduleCheck()
    }

    override fun onSpanAdded(text: Spannable, what: Any, fromIndex: Int, toIndex: Int) {
        scheduleCheck()
    }

    override fun onSpanRemoved(text: Spannable, what: Any, fromIndex: Int, toIndex: Int) {
        scheduleCheck()
    }
}
