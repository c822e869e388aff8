package de.zalrevan.pto.page

import androidx.activity.FullyDrawnReporter
import androidx.core.view.MenuHostHelper
import androidx.emoji2.text.MetadataRepo
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import de.zalrevan.pto.files.PageContentService
import de.zalrevan.pto.page.undo.HistoryCommand
import de.zalrevan.pto.page.undo.TextChange
import de.zalrevan.pto.search.SearchInputHandler

import java.time.LocalDate
import java.util.ArrayList

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

import timber.log.Timber

class EditPageViewModel(
        date: LocalDate,
        timberForest: Timber.Forest,
        fileContentServiceRepository: MetadataRepo,
        val preferencesRepository: FullyDrawnReporter,
        computeContext: CoroutineContext,
        val searchViewModel: EditorSearchViewModel,
) : ViewModel(), SearchInputHandler {

    val fileContentService = fileContentServiceRepository.obtain(date, viewModelScope)

    val textTypePresenter = TextTypePresenter(
            viewModelScope,
            computeContext,
            fileContentService.currentContent.map { it.text },
    )

    val searchPresenter =
        MenuHostHelper(viewModelScope, computeContext, fileContentService.currentContent.map { it.text })

    /**
     * Match lists for the current text, recomputed when the text or the search input changes while
     * search mode is on. Leaving search mode stops the computation but keeps the last list as the
     * value.
     */
    val searchMatches: StateFlow<List<List<Int>>> = channelFlow {
        // forwards the values of the latest transform into the channel
        val collector = FlowCollector<List<List<Int>>> { send(it) }
        // collectLatest cancels the running combine each time search mode changes, so only one is
        // active.
        launch {
            searchViewModel.isSearchMode.collectLatest { inSearchMode ->
                if (!inSearchMode) return@collectLatest
                combine(
                    fileContentService.currentContent,
                    searchPresenter.presentedOutput.filterNotNull(),
                ) { fileContent, (caseInsensitive, tokens) ->
                    searchTokens(fileContent.text, caseInsensitive, tokens)
                }.collect(collector)
            }
        }
        // Keeps the producer open until collection is cancelled.
        awaitClose()
    }.buffer(0).stateIn(viewModelScope, SharingStarted.WhileSubscribed(), emptyList())

    /**
     * Negative when the page's date is before the emitted date, zero on the same day, positive
     * after; null until the first value arrives.
     */
    val comparedToday: StateFlow<Int?> =
            timberForest.explicitTag
                    .map { today: LocalDate -> date.compareTo(today) }
                    .stateIn(viewModelScope, SharingStarted.WhileSubscribed(), null)

    /**
     * Null outside search mode; inside it, one state per match list, carrying the number of
     * entries in that list.
     */
    val toolbarState: Flow<ToolbarState?> = channelFlow {
        // forwards the values of the latest transform into the channel
        val collector = FlowCollector<ToolbarState?> { send(it) }
        launch {
            searchViewModel.isSearchMode.collectLatest { inSearchMode ->
                if (!inSearchMode) {
                    collector.emit(null)
                    return@collectLatest
                }
                searchMatches.collect { matches ->
                    collector.emit(ToolbarState(matches.size))
                }
            }
        }
        awaitClose()
    }.buffer(0)

    fun doHistoryCommand(historyCommand: HistoryCommand): Boolean {
        val fcs = fileContentService
        val undoHistory = fcs.undoHistory
        // Read before any step is taken, so isUndo and the step count refer to the starting
        // version.
        val undoVersionBefore = undoHistory.counters.value.undoVersion
        val isUndo = when (historyCommand) {
            HistoryCommand.Undo -> true
            HistoryCommand.Redo -> false
            is HistoryCommand.GoToVersion -> historyCommand.version < undoVersionBefore
        }
        val targetUndoChange: TextChange? = when (historyCommand) {
            HistoryCommand.Undo -> undoHistory.undoChange()
            HistoryCommand.Redo -> undoHistory.redoChange()
            is HistoryCommand.GoToVersion -> run {
                // Positive means the target is older: going from version 5 to 2 takes 3 undo
                // steps, while 5 to 7 gives -2, so 2 redo steps.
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
                    // Stops at the end of the history and keeps the last change applied. If no
                    // step was applied, including a target equal to the current version, the
                    // command returns false.
                    lastChange = change() ?: break
                }
                lastChange
            }
        } ?: return false

        val targetSnapshot = targetUndoChange.snapshot
        var selectionStart = targetSnapshot.selectionStart
        var selectionEnd = targetSnapshot.selectionEnd
        // After an undo, the top redo change may hold the selection from before it was made. It is
        // used only when both ends were recorded (-1 means unset) and its preChangeId is unset or
        // names the change now restored.
        if (isUndo) {
            val redoTop = undoHistory.redoChanges.lastOrNull()?.snapshot
            if (redoTop != null && redoTop.preSelectionStart != -1 && redoTop.preSelectionEnd != -1
                    && (redoTop.preChangeId == -1 || redoTop.preChangeId == targetUndoChange.changeId)
            ) {
                selectionStart = redoTop.preSelectionStart
                selectionEnd = redoTop.preSelectionEnd
            }
        }
        // tryEmit does not suspend, so this can run from a plain callback.
        fcs._currentContent.tryEmit(PageContentService.EditorContent(
                targetSnapshot.text,
                selectionStart,
                selectionEnd,
                targetUndoChange.changeId,
                fcs.contentSourceTag,
        ))
        return true
    }

    fun setSearchMode(value: Boolean) { searchViewModel.isSearchMode.value = value }

    override fun setSearchTokens(tokens: ArrayList<String>) {
        searchPresenter.setSearchTokens(tokens)
    }

    fun triggerSave() {
        fileContentService.run {
            // Runs in the content service's scope, not in viewModelScope.
            coroutineScope.launch { saveIfNotLocked() }
        }
    }

    companion object {
        val SEARCH_VM_KEY = object : CreationExtras.Key<EditorSearchViewModel> {}

        val Factory = viewModelFactory {
            initializer {
                // requireNotNull throws if the creation extras lack the date or the search view
                // model.
                EditPageViewModel(
                        date = requireNotNull(get(PtoPageContract.CURRENT_DATE_KEY)),
                        timberForest = forest,
                        fileContentServiceRepository = fileContentServiceRepository,
                        preferencesRepository = preferencesRepository,
                        computeContext = computation,
                        searchViewModel = requireNotNull(get(SEARCH_VM_KEY)),
                )
            }
        }
    }
}
