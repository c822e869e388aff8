/*
 * Connects one dated page's editor to its content service. The loaded content is mirrored into a
 * state flow and its text is fed to the search presenter. The text and selection reported by the
 * view go to the text-type presenter. Toolbar state and search matches both switch on the
 * search-mode flag held by the shared search view model. Edits from the view enter the service's
 * history through onContentChanged, and undo, redo and version jumps walk that history and publish
 * the resulting snapshot as the current content. The factory needs the application, the page date
 * and the search view model in the creation extras.
 */
package de.zalrevan.pto.page

import android.text.Selection
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import de.zalrevan.pto.PtoApplication
import de.zalrevan.pto.TodayProvider
import de.zalrevan.pto.files.PageContentService
import de.zalrevan.pto.files.PtoPageContentServiceProvider
import de.zalrevan.pto.page.undo.HistoryCommand
import de.zalrevan.pto.page.undo.TextChange
import de.zalrevan.pto.page.undo.TextSnapshot
import de.zalrevan.pto.preferences.PreferencesRepository
import de.zalrevan.pto.quicknotes.QuickNotesNotifier
import de.zalrevan.pto.search.MatchRange
import de.zalrevan.pto.search.SearchInputHandler
import de.zalrevan.pto.search.SearchToken
import de.zalrevan.pto.util.myTransformLatest

import java.time.LocalDate

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.Dispatchers

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class EditPageViewModel(
        date: LocalDate,
        todayProvider: TodayProvider,
        fileContentServiceRepository: PtoPageContentServiceProvider,
        val preferencesRepository: PreferencesRepository,
        computeContext: CoroutineContext,
        val searchViewModel: EditorSearchViewModel,
) : ViewModel(), SearchInputHandler {

    /**
     * Obtained for this date with this view model's scope; every flow and history command below
     * works on this one service.
     */
    val fileContentService = fileContentServiceRepository.obtain(date, viewModelScope)

    /** The page's content as the service has it; null until loaded. */
    val content: StateFlow<PageContentService.EditorContent?> = fileContentService.currentContent
            .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** The editor's text and selection, as the page view last reported them. */
    private val editorSelection = MutableStateFlow<StringWithSelection?>(null)

    val textTypePresenter = TextTypePresenter(
            viewModelScope,
            computeContext,
            editorSelection.filterNotNull(),
    )

    val searchPresenter = ContentSearchPresenter(viewModelScope, computeContext)

    val isSearchMode: StateFlow<Boolean> get() = searchViewModel.isSearchMode

    init {
        viewModelScope.launch {
            // Every text the service publishes reaches the search presenter, in or out of search
            // mode, including snapshots pushed by doHistoryCommand.
            fileContentService.currentContent.collect { searchPresenter.fileContent.emit(it.text) }
        }
    }

    /**
     * collectLatest cancels the inner collection whenever the mode flips, so leaving search mode
     * stops forwarding matches; nothing is sent then, so the state keeps the last list received.
     */
    val searchMatches: StateFlow<List<MatchRange>> = channelFlow {
        // forwards the values of the latest transform into the channel
        val collector = FlowCollector<List<MatchRange>> { send(it) }
        launch {
            searchViewModel.isSearchMode.collectLatest { inSearchMode ->
                if (!inSearchMode) return@collectLatest
                searchPresenter.searchMatches.collect(collector)
            }
        }
        // Keeps the producer open until collection stops; with buffer(0) each send waits for the
        // downstream to take the list.
        awaitClose()
    }.buffer(0).stateIn(viewModelScope, SharingStarted.WhileSubscribed(), emptyList())

    /**
     * Negative when the page's date is before today, zero on today, positive after; null until the
     * provider yields a date.
     */
    val comparedToday: StateFlow<Int?> =
            todayProvider.flow
                    .map { today: LocalDate -> date.compareTo(today) }
                    .stateIn(viewModelScope, SharingStarted.WhileSubscribed(), null)

    /**
     * In search mode the editing buttons are gone; otherwise they follow the text under the
     * cursor.
     */
    val toolbarState: Flow<ToolbarState> = searchViewModel.isSearchMode.myTransformLatest { enabled ->
        if (enabled) {
            // While searching, the time button is gone and the three flags are false.
            emit(ToolbarState(TimeButtonState.Gone, false, false, false))
        } else {
            emitAll(textTypePresenter.textTypes.map { ToolbarState.of(it) })
        }
    }

    /**
     * Returns false when the history yields no change; otherwise publishes the reached snapshot as
     * current content and returns true. A version jump counts as undo only when the target lies
     * below the current version.
     */
    fun doHistoryCommand(historyCommand: HistoryCommand): Boolean {
        val undoHistory = fileContentService.undoHistory
        val undoVersionBefore = undoHistory.counters.value.undoVersion
        val isUndo = when (historyCommand) {
            HistoryCommand.Undo -> true
            HistoryCommand.Redo -> false
            is HistoryCommand.GoToVersion -> historyCommand.version < undoVersionBefore
        }
        val targetUndoChange: TextChange = when (historyCommand) {
            HistoryCommand.Undo -> undoHistory.undoChange()
            HistoryCommand.Redo -> undoHistory.redoChange()
            is HistoryCommand.GoToVersion -> run {
                // Positive means going back: from version 5 to 2 gives 3, so undoChange is called
                // three times; from 5 to 7 gives -2, so redoChange is called twice.
                val redoStepCount = undoVersionBefore - historyCommand.version
                val stepCount: Int
                val change: () -> TextChange?
                if (redoStepCount > 0) {
                    stepCount = redoStepCount
                    change = undoHistory::undoChange
                } else {
                    stepCount = -redoStepCount
                    change = undoHistory::redoChange
                }
                var lastChange: TextChange? = null
                for (step in 0 until stepCount) {
                    // A null ends the walk early and the last change obtained is still applied; a
                    // null on the first step makes the command return false.
                    lastChange = change() ?: break
                }
                lastChange
            }
        } ?: return false

        val targetSnapshot = targetUndoChange.snapshot
        var selectionStart = targetSnapshot.selectionStart
        var selectionEnd = targetSnapshot.selectionEnd
        // On undo, the selection comes from the pre-selection stored in the top of the redo list,
        // but only if both ends are set (not -1) and its preChangeId is unset or equals the
        // target's changeId.
        if (isUndo) {
            val redoTop = undoHistory.redoChanges.lastOrNull()?.snapshot
            if (redoTop != null && redoTop.preSelectionStart != -1 && redoTop.preSelectionEnd != -1
                    && (redoTop.preChangeId == -1 || redoTop.preChangeId == targetUndoChange.changeId)
            ) {
                selectionStart = redoTop.preSelectionStart
                selectionEnd = redoTop.preSelectionEnd
            }
        }
        // Published straight into the service's mutable flow, tagged with the service's own source
        // tag.
        fileContentService._currentContent.tryEmit(PageContentService.EditorContent(
                targetSnapshot.text,
                selectionStart,
                selectionEnd,
                targetUndoChange.changeId,
                fileContentService.contentSourceTag,
        ))
        return true
    }

    fun setSearchMode(value: Boolean) { searchViewModel.isSearchMode.value = value }

    override fun setSearchTokens(tokens: List<SearchToken>) {
        searchPresenter.setSearchTokens(tokens)
    }

    /** The position in the history; setting it undoes or redoes to that version. */
    var undoVersion: Int
        get() = fileContentService.undoHistory.counters.value.undoVersion
        set(value) {
            // The Boolean result is dropped, so a jump the history cannot make leaves the version
            // as it was.
            doHistoryCommand(HistoryCommand.GoToVersion(value))
        }

    fun undo() = doHistoryCommand(HistoryCommand.Undo)

    fun redo() = doHistoryCommand(HistoryCommand.Redo)

    /** A change made in the page view: a new text goes to the history, the selection to the text types. */
    fun onContentChanged(snapshot: EditorTextSnapshot, sourceTag: Any?) {
        val text = snapshot.text.toString()
        val selectionStart = Selection.getSelectionStart(snapshot.text)
        val selectionEnd = Selection.getSelectionEnd(snapshot.text)
        // Set before the early returns, so the text types follow cursor moves even when the text
        // is unchanged.
        editorSelection.value = StringWithSelection(selectionStart, selectionEnd, text)
        // Edits arriving before the content has loaded are not passed on.
        val current = content.value ?: return
        // Selection-only changes, and echoes of text already current, add nothing to the history.
        if (current.text == text) return
        fileContentService.updateContent(
                TextSnapshot(text, selectionStart, selectionEnd,
                        snapshot.preSelectionStart, snapshot.preSelectionEnd, snapshot.changeId),
                snapshot.transactionTag,
                sourceTag,
        )
    }

    fun editLinkAt(position: Int) = atPosition(position) { textTypePresenter.editSelectedLink() }

    fun openLinkAt(position: Int) = atPosition(position) { textTypePresenter.openLink() }

    fun copyLinkAt(position: Int) = atPosition(position) { textTypePresenter.copyLink() }

    /** The link actions act on the text at [position], which the editor's selection may not have reported yet. */
    private fun atPosition(position: Int, action: () -> Unit) {
        // Uses the loaded content when the view has reported nothing yet, and runs no action if
        // neither text exists. Position 12 becomes the collapsed selection 12..12.
        val text = editorSelection.value?.text ?: content.value?.text ?: return
        editorSelection.value = StringWithSelection(position, position, text)
        action()
    }

    /** A failed load is tried again once its error dialog is closed. */
    fun onErrorDialogDismissed() {
        // Reloads only while a loading error is still set.
        if (fileContentService.loadingError.value != null) reloadContent()
    }

    fun showQuickNoteNotification() {
        // The notification uses the first preferences value the repository emits.
        val context = PtoApplication.getInstance()
        viewModelScope.launch {
            QuickNotesNotifier.showNotification(context, preferencesRepository.preferencesFlow.first())
        }
    }

    /** Loads the page again from its file. */
    fun reloadContent() {
        // Runs in the service's own coroutine scope.
        fileContentService.run { coroutineScope.launch { reloadContent() } }
    }

    fun triggerSave() {
        fileContentService.run {
            // The save runs in the service's scope and only when the service is not locked.
            coroutineScope.launch { saveIfNotLocked() }
        }
    }

    companion object {
        /**
         * Lets the caller pass the shared search view model through the creation extras; the
         * factory throws if it is absent.
         */
        val SEARCH_VM_KEY = object : CreationExtras.Key<EditorSearchViewModel> {}

        val Factory = viewModelFactory {
            initializer {
                // The factory throws if the application is missing and fails the cast if it is not
                // a PtoApplication; a missing page date also throws.
                val app = checkNotNull(this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]) as PtoApplication
                EditPageViewModel(
                        date = requireNotNull(get(PtoPageContract.CURRENT_DATE_KEY)),
                        todayProvider = app.todayProvider,
                        fileContentServiceRepository = app.pageContentServiceProvider,
                        preferencesRepository = app.preferencesRepository,
                        computeContext = Dispatchers.Default,
                        searchViewModel = requireNotNull(get(SEARCH_VM_KEY)),
                )
            }
        }
    }
}
