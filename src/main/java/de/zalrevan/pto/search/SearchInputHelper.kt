/*
 * Turns an EditText into a tokenized search box in which background-color spans mark tokens and
 * each span's color picks how its text becomes a search token. The sanitizer gets onSanitizeTokens
 * as its callback; that method splits the text into colored spans and uncolored free text, turns
 * each piece into a token by color and hands the list to the handler. The keyboard's search action
 * and a custom action-mode menu change or clear the spans at the selection, and each is followed
 * by a fresh sanitize. The watcher reports the token type at the cursor, which becomes the
 * keyboard's action label. onViewStateRestored attaches both spans to the text and start installs
 * the listeners, so both are needed for the box to work.
 */
package de.zalrevan.pto.search

import android.content.Context
import android.text.Editable
import android.text.Selection
import android.text.SpannableString
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import androidx.lifecycle.LifecycleOwner

import de.zalrevan.pto.R

import kotlin.collections.first
import kotlin.ranges.IntRange

/**
 * Only this class touches searchInput's spans and listeners; owner is passed only to the watcher,
 * and onMessage receives styled notices about token type changes.
 */
class SearchInputHelper(
    owner: LifecycleOwner,
    private val searchInput: EditText,
    private val searchInputHandler: SearchInputHandler,
    private val onMessage: (CharSequence) -> Unit,
) {
    /**
     * Gets its own copy of the token colors, in TOKEN_TYPES order; cycleAtSelection returns the
     * color it applied, or null.
     */
    private val spanCycler = SpanCycler(ArrayList(SPAN_COLORS))

    private val tokenSpanInputSanitizer = TokenSpanInputSanitizer(::onSanitizeTokens)
    private val currentTokenTypeWatcher = CurrentTokenTypeWatcher(
        owner, searchInput, TOKEN_TYPES, ::onCurrentTokenTypeChanged
    )

    /**
     * Gives a copy of the text and cursor that keeps only the token colors and drops every other
     * span, including the sanitizer and watcher, so the copy can later go back through
     * setSearchInput.
     */
    val sanitizedSearchInputText: SpannableString
        get() = searchInput.text.let { text ->
            SpannableString(text).apply {
                // Asking for Object gets every span attached to the copy.
                val spans = getSpans(0, length, Object::class.java)
                spans.forEach {
                    if (it !is BackgroundColorSpan) {
                        removeSpan(it)
                    }
                }

                // Selection is kept as spans, so the loop above has just removed it; it is set
                // again afterwards.
                Selection.setSelection(this, searchInput.selectionStart, searchInput.selectionEnd)
            }
        }

    private fun onSanitizeTokens(searchInputText: Editable) {
        val inputText = searchInput.text
        val tokensWithColor = mutableListOf<TextWithColor>()
        var textStart = 0
        val spans = inputText.getSpans(0, inputText.length, BackgroundColorSpan::class.java)
        // getSpans gives no positional order, so the spans are sorted by start for a left-to-right
        // walk with textStart as the cursor.
        spans.sortBy { inputText.getSpanStart(it) }
        for (span in spans) {
            var tokenStart = inputText.getSpanStart(span)
            // tokenEnd is inclusive: a span over "foo" at 4 until 7 gives tokenStart 4 and
            // tokenEnd 6.
            var tokenEnd = inputText.getSpanEnd(span) - 1

            // Check if the token spans starts after textStart.
            // If there's unspanned text, add it with color 0.
            val freeTextRange = trimFreeTextRange(inputText, textStart until tokenStart, 0)
            if (!freeTextRange.isEmpty()) {
                inputText.substring(freeTextRange).let {
                    if (!it.isBlank()) {
                        tokensWithColor.add(TextWithColor(0, it))
                    }
                }
                tokenStart = inputText.getSpanStart(span)
                tokenEnd = inputText.getSpanEnd(span) - 1
            }

            // Add the actual token span or free text up to tokenEnd.
            val addedText = inputText.substring(tokenStart until tokenEnd + 1)
            if (span != null || !addedText.isBlank()) {
                tokensWithColor.add(TextWithColor(span?.backgroundColor ?: 0, addedText))
            }

            // The next gap starts right after this span, so in the example above textStart becomes
            // 7.
            textStart = (tokenEnd + 1)
        }

        // Add the remaining free text.
        val freeTextRange = trimFreeTextRange(inputText, textStart until inputText.length, 0)

        if (!freeTextRange.isEmpty()) {
            inputText.substring(freeTextRange).let {
                if (!it.isBlank()) {
                    tokensWithColor.add(TextWithColor(0, it))
                }
            }
        }

        val searchTokens = tokensWithColor
            .map {
                try {
                    // A color with no entry in the mapper falls back to PlainTokenCreator, and
                    // each creator gets both the text and the color.
                    TOKEN_MAPPER.getOrElse(it.color) { PlainTokenCreator }(it.text, it.color)
                } catch (e: Throwable) {
                    // A creator that throws yields an ErrorToken for that piece alone, so the
                    // other tokens are still built and sent.
                    SearchToken.ErrorToken(it.text, it.color, e)
                }
            }
        searchInputHandler.setSearchTokens(searchTokens)
    }

    private fun onCurrentTokenTypeChanged(type: TokenType?) {
        // A null type, meaning no token type matched, shows the unmatched label instead.
        val label = searchInput.context.getText(type?.shortName ?: R.string.search_token_type_unmatched)
        searchInput.setImeActionLabel(label, EditorInfo.IME_ACTION_SEARCH)
        // Restart input so the keyboard picks up the new action label.
        val inputMethodManager = searchInput.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.restartInput(searchInput)
        inputMethodManager.restartInput(searchInput)
    }

    fun notifyTokenType(color: Int) {
        // An unknown color falls back to the first type, the plain one.
        val type = TOKEN_TYPES.find { it.color == color } ?: TOKEN_TYPES.first()
        val messageText = searchInput.context.getString(R.string.search_token_changed_message)
        val typeText = searchInput.context.getString(type.longName)
        val start = messageText.indexOf("%s")
        // The two-character "%s" is replaced by the type name; for "Type: %s" and "Regex", start
        // is 6 and the span below covers 6 to 11.
        val message = messageText.replaceRange(IntRange(start, start + 1), typeText)
        onMessage(SpannableString(message).apply {
            setSpan(BackgroundColorSpan(type.color), start, start + typeText.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        })
    }

    /**
     * Both spans are inclusive at each end, so they keep covering the whole text as it grows
     * at either end. The restored text is sanitized once right away, and the watcher checks the
     * restored cursor.
     */
    fun onViewStateRestored() {
        searchInput.text.setSpan(
            tokenSpanInputSanitizer, 0, searchInput.text.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )
        tokenSpanInputSanitizer.sanitizeText(searchInput.text)
        searchInput.text.setSpan(
            currentTokenTypeWatcher, 0, searchInput.text.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )
        currentTokenTypeWatcher.scheduleCheck()
    }

    fun setSearchInput(input: CharSequence) {
        searchInput.text.replace(0, searchInput.text.length, input)
        // These return -1 when the input carries no selection, such as a plain string; in that
        // case the cursor goes to the end.
        val selectionStart = Selection.getSelectionStart(input)
        val selectionEnd = Selection.getSelectionEnd(input)
        if (selectionStart >= 0 && selectionEnd >= 0) {
            searchInput.setSelection(selectionStart, selectionEnd)
        } else {
            searchInput.setSelection(input.length, input.length)
        }
    }

    fun start() {
        searchInput.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // A null event comes from a soft keyboard action; with a key event only
                // ACTION_DOWN is handled, so one press cycles the color once.
                if (event == null || event.action == KeyEvent.ACTION_DOWN) {
                    val number = spanCycler.cycleAtSelection(searchInput.text)
                    if (number != null) {
                        notifyTokenType(number)
                    }
                    tokenSpanInputSanitizer.sanitizeText(searchInput.text)
                }
                // Returning true consumes the search action, so pressing it only changes the token
                // and does not run the default behavior.
                true
            } else {
                false
            }
        }
        val callback = object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean = true

            override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                if (menu != null) {
                    prepareActionMode(menu)
                }
                return true // return true so that the action menu is displayed.
            }

            override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
                return this@SearchInputHelper.onActionItemClicked(item)
            }

            override fun onDestroyActionMode(mode: ActionMode?) = Unit
        }
        // The same callback serves both the cursor's insertion menu and the selection menu.
        searchInput.customInsertionActionModeCallback = callback
        searchInput.customSelectionActionModeCallback = callback
    }

    private fun prepareActionMode(menu: Menu) {
        // onPrepareActionMode can run many times, so the change item is added only when it is
        // missing.
        if (menu.findItem(R.id.changeTokenType) == null) {
            menu.add(Menu.NONE, R.id.changeTokenType, 1, R.string.search_action_change_token_type).apply {
                setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }
        }
        // The clear item is removed and added again each time because its plural label depends on
        // how many spans lie in the selection.
        menu.removeItem(R.id.clearToken)
        val text = searchInput.text
        val spanCount = text.getSpans(
            Selection.getSelectionStart(text),
            Selection.getSelectionEnd(text),
            BackgroundColorSpan::class.java,
        ).size
        if (spanCount > 0) {
            val quantityString = searchInput.resources
                .getQuantityString(R.plurals.search_action_clear_token, spanCount)
            menu.add(Menu.NONE, R.id.clearToken, 1, quantityString).apply {
                setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }
        }
    }

    private fun onActionItemClicked(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.changeTokenType -> {
                // Does the same as the keyboard search action: cycle the color, announce the new
                // type, then sanitize again.
                val number = spanCycler.cycleAtSelection(searchInput.text)
                if (number != null) {
                    notifyTokenType(number)
                }
                tokenSpanInputSanitizer.sanitizeText(searchInput.text)
                true
            }
            R.id.clearToken -> {
                searchInput.text.apply {
                    // Every colored span overlapping the selection is removed, so its text becomes
                    // free text on the next sanitize.
                    getSpans(
                        Selection.getSelectionStart(this),
                        Selection.getSelectionEnd(this),
                        BackgroundColorSpan::class.java,
                    ).forEach { removeSpan(it) }
                }
                tokenSpanInputSanitizer.sanitizeText(searchInput.text)
                true
            }
            else -> false
        }
    }

    companion object {
        /**
         * Order matters: the first entry is the fallback in notifyTokenType, and SPAN_COLORS keeps
         * this order.
         */
        private val TOKEN_TYPES = listOf(
            TokenType(
                0x80757575.toInt(), PlainTokenCreator,
                R.string.search_token_type_short_plain, R.string.search_token_type_long_plain,
            ),
            TokenType(
                0x6055FF66, WordBoundTokenCreator,
                R.string.search_token_type_short_word, R.string.search_token_type_long_word,
            ),
            TokenType(
                0x60BB55FF, RegexTokenCreator,
                R.string.search_token_type_short_regex, R.string.search_token_type_long_regex,
            ),
        )

        private val SPAN_COLORS = TOKEN_TYPES.map { it.color }

        /**
         * Keyed by color, so colors must be distinct; with duplicates associate keeps the last
         * creator.
         */
        private val TOKEN_MAPPER = TOKEN_TYPES.associate { it.color to it.creator }
    }
}
