/*
 * Keeps one dated page's text as a replayed flow of editor contents, with an undo history behind
 * it. The first collection of currentContent triggers the load, edits come in through
 * updateContent, and saves run when called directly or from two autosave timers. Comparing
 * savedChangeId with the history's latest change id gives isModified. That flag drives the file
 * status, the retain policy, the keep-alive signal and autosave. loadingLock serialises loading
 * and appending, and savingLock serialises writes.
 */
package de.zalrevan.pto.files

import de.zalrevan.pto.files.PtoPageContentServiceProvider.RetainPolicy
import de.zalrevan.pto.keepalive.KeepAliveSignal
import de.zalrevan.pto.keepalive.keepAliveWhile
import de.zalrevan.pto.page.undo.TextSnapshot
import de.zalrevan.pto.page.undo.UndoHistory
import de.zalrevan.pto.preferences.PreferencesRepository
import de.zalrevan.pto.preferences.PtoFileHelper
import de.zalrevan.pto.util.TimeProvider
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.time.LocalDate
import kotlin.coroutines.CoroutineContext

/** Provides text contents for the current page, and handles loading and saving. */
@Suppress("CascadeIf")
class PageContentService(
    val coroutineScope: CoroutineScope,
    private val currentDate: LocalDate,
    val pageRepository: PageRepository,
    preferencesRepository: PreferencesRepository,
    @Suppress("unused") fileHelper: Deferred<PtoFileHelper>,
    val undoHistory: UndoHistory,
    keepAliveSignal: KeepAliveSignal,
    @Suppress("unused") pageWriteSignal: PageWriteSignal,
    private val mainContext: CoroutineContext,
    @Suppress("unused") ioContext: CoroutineContext,
) {
    val preferences = preferencesRepository.preferencesFlow

    /**
     * The last replayed item is the current content. An empty replay cache means nothing has been
     * loaded yet, and the load and save paths check for that.
     */
    val _currentContent = MutableSharedFlow<EditorContent>(replay = 2)

    // loads the page when the content is first collected
    val currentContent = _currentContent
        .onStart {
            ensureContentLoaded()
        }

    /**
     * -1 means no content has been loaded yet. While either id is -1, isModified stays false and
     * ensureSaved does nothing.
     */
    val savedChangeId = MutableStateFlow(-1)

    private val loadingLock = Mutex()
    private val _isSaving = MutableStateFlow(false)
    private val savingLock = Mutex()

    val loadingError = MutableStateFlow<Throwable?>(null)
    val savingError = MutableStateFlow<Throwable?>(null)
    val isLoaded = MutableStateFlow(false)

    /**
     * True only when both ids are known and differ, so a freshly loaded page counts as unmodified.
     */
    private val isModified = combine(savedChangeId, undoHistory.counters) { savedId, counters ->
            savedId != -1 && counters.changeId != -1 && savedId != counters.changeId
        }.stateIn(coroutineScope, SharingStarted.Eagerly, initialValue = false)

    /**
     * The order of the branches sets the priority: a loading error hides a saving error, and both
     * hide the loading, saving and modified states.
     */
    val fileStatus = combine(
        isLoaded,
        _isSaving,
        isModified,
        loadingError,
        savingError,
    ) { isLoaded, isSaving, isModified, loadingError, savingError -> when {
            loadingError != null ->
                FileStatus.Error(loadingError, ErrorSource.LOADING)
            savingError != null ->
                FileStatus.Error(savingError, ErrorSource.SAVING)
            !isLoaded ->
                FileStatus.Loading
            isSaving ->
                FileStatus.Saving
            isModified ->
                FileStatus.Modified
            else ->
                FileStatus.Saved
        }
    }.stateIn(coroutineScope, SharingStarted.WhileSubscribed(0), initialValue = FileStatus.Loading)

    val isEditingAllowed = combine(isLoaded, loadingError) { isLoaded, loadingError ->
        isLoaded && loadingError == null
    }.stateIn(coroutineScope, SharingStarted.Eagerly, initialValue = false)

    /**
     * Unmodified pages with some history are kept longer the more they can undo or redo. For
     * example, 3 undos and 2 redos give 30000 + 15000 + 4000 = 49000 ms.
     */
    val retainPolicy = combine(isModified, undoHistory.counters) { isModified, c ->
        if (isModified) {
            RetainPolicy.Keep
        } else if (c.undoCount <= 0 && c.redoCount <= 0) {
            RetainPolicy.Timeout(5_000)
        } else {
            val undoRetainTime = c.undoCount * 5000L
            val redoRetainTime = c.redoCount * 2000L
            RetainPolicy.Timeout(30_000L + undoRetainTime + redoRetainTime)
        }
    }

    val hints = PageHintsPresenter(currentDate, preferencesRepository, this, TimeProvider.SYSTEM)
        .hints.stateIn(coroutineScope, SharingStarted.WhileSubscribed(1000), null)

    // turns false only after being unmodified for a second
    private val wantKeepAlive = channelFlow {
        // When isModified turns true again, collectLatest cancels the pending one-second delay, so
        // a short unmodified spell never sends false.
        isModified.collectLatest {
            delay(if (it) 0L else 1000L)
            send(it)
        }
    }.buffer(Channel.CONFLATED)

    init {
        coroutineScope.launch {
            keepAliveWhile(wantKeepAlive, keepAliveSignal)
        }
    }

    private val wantAutosave = combine(isModified, _isSaving, loadingError) { isModified, isSaving, loadingError ->
        isModified && !isSaving && loadingError == null
    }.stateIn(coroutineScope, SharingStarted.Eagerly, false)

    init {
        // restarts the short autosave delay on every change
        val wantAutosaveOnChange = wantAutosave.combine(undoHistory.counters) { new, _ -> new }

        coroutineScope.launch {
            wantAutosaveOnChange
                .collectLatest {
                    if (it) {
                        delay(3_000)
                        // Launched in its own coroutine so the save is not cancelled when the next
                        // change restarts this collector.
                        coroutineScope.launch { ensureSaved() }
                    }
                }
        }
        // Under continuous typing the 3 s timer keeps restarting. This loop still saves every 15 s
        // while a save is wanted, and it stops when wantAutosave turns false.
        coroutineScope.launch {
            wantAutosave
                .collectLatest {
                    if (it) {
                        delay(15_000)
                        while (true) {
                            coroutineScope.launch { ensureSaved() }
                            delay(15_000)
                        }
                    }
                }
        }
    }

    /**
     * Adds text to the end of the loaded page as a new undo step, keeping the old selection, and
     * then saves at once. The save runs outside loadingLock and can throw to the caller.
     */
    suspend fun appendText(text: String) {
        ensureContentLoaded()
        loadingLock.withLock {
            // Content left in the replay cache is ignored while isLoaded is false.
            val currentContent = if (isLoaded.value) _currentContent.replayCache.lastOrNull() else null
            if (currentContent == null) {
                // Passes on the stored loading error if there is one, so the caller sees why
                // loading failed.
                loadingError.value?.let { throw it }
                error("could not load content")
            }

            val selectionStart = currentContent.selectionStart
            val selectionEnd = currentContent.selectionEnd
            val snapshot = TextSnapshot(
                currentContent.text + text,
                selectionStart,
                selectionEnd,
                selectionStart,
                selectionEnd,
                currentContent.changeId,
            )
            updateContent(snapshot, source = -1, sourceTag = contentSourceTag)
        }
        saveCurrentContent()
    }

    suspend fun ensureContentLoaded() {
        loadingLock.withLock {
            // A page that loaded without error is not read again. After a loading error, each call
            // retries the read.
            if (_currentContent.replayCache.isNotEmpty() && loadingError.value == null) return@withLock

            reloadContent()
        }
    }

    /**
     * Compares the ids before taking the lock, so calls with nothing to save return at once.
     * Failures are stored in savingError instead of thrown, and a later successful save clears
     * them.
     */
    suspend fun ensureSaved() {
        val lastId = undoHistory.counters.value.changeId
        val savedId = savedChangeId.value
        if (savedId == -1 || lastId == -1 || savedId == lastId) return

        try {
            saveCurrentContent()
            savingError.value = null
        } catch (e: Throwable) {
            savingError.value = e
        }
    }

    suspend fun forceReloadContent() {
        loadingLock.withLock {
            // A page that was never loaded is left for ensureContentLoaded.
            if (_currentContent.replayCache.isEmpty()) return@withLock
            reloadContent()
        }
    }

    /**
     * Callers in this class hold loadingLock around this. A missing page falls back to
     * templateText. The new content is emitted on mainContext.
     */
    suspend fun reloadContent() {
        try {
            Timber.tag("PageContentService").i("")
            val text = pageRepository.readFileOrFallback(currentDate, ::templateText)
            loadingError.value = null
            withContext(mainContext) {
                _currentContent.setLoadedContent(text)
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling a load is not recorded as a loading error.
            throw e
        } catch (e: Throwable) {
            Timber.tag("PageContentService").e("")
            loadingError.value = e
        }
    }

    suspend fun saveCurrentContent() {
        savingLock.withLock {
            // Returns when nothing is loaded, or when the latest content's change id has already
            // been written.
            val currentContent = _currentContent.replayCache.lastOrNull() ?: return@withLock
            val changeId = currentContent.changeId
            if (changeId == savedChangeId.value) return@withLock
            Timber.i("$changeId")
            _isSaving.value = true
            try {
                pageRepository.saveFile(currentDate, currentContent.text)
                Timber.tag("PageContentService").i("")
                // The saved id only moves after a successful write, so a failed save is retried
                // later. PageRepository has raised the page-write signal.
                savedChangeId.value = changeId
            } finally {
                // Clears the flag even when saveFile throws. The exception still reaches the
                // caller.
                _isSaving.value = false
            }
        }
    }

    /**
     * Records the snapshot in the undo history and emits it as the current content under the new
     * change id. When the history reaches 4 MiB of text, it drops redo entries oldest first, then
     * undo entries, always keeping one undo entry. After that it rewrites the counters. undoCount
     * is one less than the number of undo entries.
     */
    fun updateContent(
        snapshot: TextSnapshot,
        source: Int,
        sourceTag: Any?,
    ) {
        val change = undoHistory.addChange(snapshot, source)
        val redoChanges = undoHistory.redoChanges
        val undoChanges = undoHistory.undoChanges
        val countersState = undoHistory._counters
        var totalSize = countersState.value.totalSize
        // trim the history once it holds 4 MiB of text
        if (totalSize >= 4_194_304) {
            while (totalSize > 4_194_304) {
                val change = redoChanges.removeFirstOrNull() ?: break
                totalSize -= change.snapshot.text.length
            }
            while (totalSize > 4_194_304 && undoChanges.size > 1) {
                val change = undoChanges.removeFirstOrNull() ?: break
                totalSize -= change.snapshot.text.length
            }
            countersState.value = countersState.value.copy(
                undoCount = (undoChanges.size - 1).coerceAtLeast(0),
                redoCount = redoChanges.size,
                totalSize = totalSize,
            )
        }
        // The sourceTag passed in travels with the content, so collectors can tell who made the
        // change.
        val content = EditorContent(
            text = snapshot.text,
            selectionStart = snapshot.selectionStart,
            selectionEnd = snapshot.selectionEnd,
            changeId = change.changeId,
            sourceTag = sourceTag,
        )
        _currentContent.tryEmit(content)
    }

    var lastTransactionTag = 0

    /**
     * Marks content made by this service itself, by loading or appending, as opposed to edits from
     * the editor.
     */
    val contentSourceTag = Any()

    /** A missing page starts from the template page when the preferences say so. */
    private suspend fun templateText(): String {
        val prefs = preferences.value
        // Returns an empty page when templates are off, or when this page is the template page, so
        // that page does not copy itself.
        if (!prefs.isTemplateEnabled || prefs.templatePageDate == currentDate) return ""
        return pageRepository.readFile(prefs.templatePageDate).orEmpty()
    }

    /**
     * Starts the history with the loaded text, which counts as saved, and allows editing. The
     * selection -1 leaves the cursor to the page.
     */
    private fun MutableSharedFlow<EditorContent>.setLoadedContent(text: String) {
        val change = undoHistory.addChange(TextSnapshot(text, 0, 0, -1, -1, -1), source = -1)
        // Marking the loaded text as saved keeps isModified false until the first edit.
        savedChangeId.value = change.changeId
        tryEmit(EditorContent(text, -1, -1, change.changeId, contentSourceTag))
        isLoaded.value = true
    }

    suspend fun saveIfNotLocked() {
        // A save that is running covers this request.
        if (!savingLock.isLocked) ensureSaved()
    }

    /**
     * changeId ties the content to its undo-history entry and to savedChangeId. selectionStart and
     * selectionEnd are -1 right after a load.
     */
    @ConsistentCopyVisibility
    data class EditorContent internal constructor(
        val text: String,
        val selectionStart: Int,
        val selectionEnd: Int,
        val changeId: Int,
        val sourceTag: Any?,
    )

    enum class ErrorSource {
        LOADING,
        SAVING,
    }

    /**
     * Built only by fileStatus, which picks exactly one state from the loading, saving, modified
     * and error flows.
     */
    sealed class FileStatus {
        data object Loading : FileStatus()

        data object Saving : FileStatus()

        data object Saved : FileStatus()

        data object Modified : FileStatus()

        data class Error(
            val throwable: Throwable,
            val source: ErrorSource,
        ) : FileStatus()
    }
}
