/*
 * Shows a single text field, pre-filled with the view model's prefix, and hands its text to the
 * view model when the user presses Done, taps save or swipes the card away. All three paths send
 * the same text from getNoteText. The view model answers through two flows: isDone closes the
 * activity, and error events become toasts.
 */
package de.zalrevan.pto.quicknotes

import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Scroller
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.lifecycle.lifecycleScope
import de.zalrevan.pto.R
import kotlinx.coroutines.launch

/** Takes one quick note, which QuickNoteViewModel appends to today's page as "+ H:mm text". */
class QuickNoteActivity : AppCompatActivity() {

    val viewModel: QuickNoteViewModel by viewModels { QuickNoteViewModel.Factory }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_quick_note)

        val container = findViewById<View>(R.id.quicknoteContainer)
        val noteText = findViewById<QuickNoteEditText>(R.id.quicknoteText)
        if (savedInstanceState == null) noteText.textPrefix = viewModel.textPrefix

        noteText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId != EditorInfo.IME_ACTION_DONE) return@setOnEditorActionListener false
            viewModel.saveNoteAndClose(getNoteText(noteText), false)
            true
        }
        findViewById<View>(R.id.saveButton).setOnClickListener {
            viewModel.saveNoteAndClose(getNoteText(noteText), false)
        }

        // Swiping the note away saves it, like the save button.
        val swipeToDismissDetector = SwipeToDismissDetector(container, Scroller(this, null, false))
        container.setOnTouchListener(swipeToDismissDetector)
        val edgeMarginVertical = resources.getDimensionPixelSize(R.dimen.swipe_to_dismiss_edge_margin_vertical)
        ViewCompat.setOnApplyWindowInsetsListener(container) { _, insets ->
            swipeToDismissDetector.onApplyWindowInsets(insets, edgeMarginVertical)
        }
        swipeToDismissDetector.onSwipeDismissListener = SwipeToDismissDetector.OnSwipeDismissListener {
            viewModel.saveNoteAndClose(getNoteText(noteText), false)
        }

        lifecycleScope.launch {
            // The isFinishing check keeps a repeated true from calling finish again.
            viewModel.isDone.collect { isDone -> if (isDone && !isFinishing) finish() }
        }
        lifecycleScope.launch {
            viewModel.error.collect { event ->
                if (event.handled.compareAndSet(false, true)) {
                    Toast.makeText(this@QuickNoteActivity, event.value.toString(), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * removePrefix strips the prefix only while the text still starts with it; if the user edited
     * into it, the whole text is kept and trimmed. Example: prefix "Buy: " and text "Buy: milk  "
     * give "milk".
     */
    fun getNoteText(noteText: QuickNoteEditText): String =
        noteText.text.toString().removePrefix(noteText.textPrefix).trim()
}
