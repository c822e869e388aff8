/*
 * Holds the state of one quick-note screen and saves its text stamped with the time the view model
 * was created. saveNoteAndClose either finishes at once for empty text or launches
 * appendNoteAndClose in the application scope, so the write is not bound to the screen's lifetime.
 * isSaving blocks a second save, isDone marks success, and error carries a failure as an event.
 */
package de.zalrevan.pto.quicknotes

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import de.zalrevan.pto.PtoApplication
import de.zalrevan.pto.preferences.DayFileLogger
import de.zalrevan.pto.util.Event
import de.zalrevan.pto.util.TimeProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class QuickNoteViewModel(
    private val applicationScope: CoroutineScope,
    private val noteAppender: NoteAppender,
    timeProvider: TimeProvider,
    private val logger: DayFileLogger,
) : ViewModel() {

    /**
     * Read once, so the shown prefix and the saved note carry the same time however long editing
     * takes.
     */
    private val startDateTime = timeProvider.localDateTime()
    val textPrefix: String = NoteAppender.formatPrefix(startDateTime) + " "

    val isSaving = MutableStateFlow(false)
    val isDone = MutableStateFlow(false)
    val error = MutableStateFlow(Event.HANDLED)

    private suspend fun appendNoteAndClose(text: String) {
        if (isDone.value) return
        // compareAndSet checks and sets in one step, so two launched saves cannot both proceed.
        if (!isSaving.compareAndSet(expect = false, update = true)) return
        try {
            noteAppender.appendNote(startDateTime, text)
            isDone.value = true
        } catch (e: Throwable) {
            logger.suspendLogException(e, "append failed")
            error.value = Event(e)
        } finally {
            isSaving.value = false
        }
    }

    fun saveNoteAndClose(text: String, allowEmpty: Boolean) {
        if (isSaving.value) return
        if (isDone.value) return

        if (!allowEmpty && text.isEmpty()) {
            isDone.value = true
            return
        }

        applicationScope.launch {
            appendNoteAndClose(text = text)
        }
    }

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // checkNotNull throws if the creation extras lack the Application, and the cast
                // fails unless it is a PtoApplication.
                val app = checkNotNull(this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]) as PtoApplication
                QuickNoteViewModel(app.applicationScope, app.noteAppender, TimeProvider.SYSTEM, app.logger)
            }
        }

        val FILE_ACCESSOR_KEY = object : CreationExtras.Key<DefaultNoteWriter> {}
    }
}
