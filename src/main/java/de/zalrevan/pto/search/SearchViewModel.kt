/*
 * Searches a tree of per-day text files for the entered search tokens and streams the matches to
 * the UI. setSearchTokens pushes token lists into searchTokens. searchResults removes error
 * tokens, groups lists with timeWindow and keeps the last of each group, skips repeats, and lets a
 * new list cancel the search still running. searchFiles walks the one shared listing built by
 * dayFiles and matches up to eight files at once through FileMatcher. It batches hits per window
 * and ends with SearchCompletion, while resultList gathers the sorted hits of the current search.
 */
package de.zalrevan.pto.search

import android.os.Parcelable
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import de.zalrevan.pto.PtoApplication
import de.zalrevan.pto.preferences.DayFileLogger
import de.zalrevan.pto.preferences.PtoFileHelper
import de.zalrevan.pto.util.timeWindow
import java.io.File
import java.time.LocalDate
import kotlin.coroutines.CoroutineContext
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import kotlinx.parcelize.Parcelize

private const val TAG = "SearchViewModel"

@OptIn(ExperimentalCoroutinesApi::class)
class SearchViewModel(
    private val ioContext: CoroutineContext,
    private val computeContext: CoroutineContext,
    private val fileHelper: Deferred<PtoFileHelper>,
    private val logger: DayFileLogger,
    handle: SavedStateHandle,
) : ViewModel(), SearchInputHandler {
    /**
     * Permit count of the semaphore in searchFiles, which caps how many files one search reads and
     * matches at the same time.
     */
    private val searchParallelism = 8

    /**
     * Kept in the handle under "searchInput", so the text survives process recreation; it starts
     * empty.
     */
    val searchInput: MutableStateFlow<CharSequence> = handle.getMutableStateFlow("searchInput", "")
    /** The date of the last clicked search result. */
    var clickedResultDate: LocalDate? by SavedStateProperty<LocalDate>(handle, "clickedResultDate")
    /**
     * Stored in the handle as a Parcelable, so every field of RecyclerViewState must itself be
     * parcelable.
     */
    var recyclerViewState: RecyclerViewState? by SavedStateProperty<RecyclerViewState>(handle, "recyclerViewState")

    /**
     * Reads the file on ioContext and matches it with fileMatcher; any non-cancellation exception
     * is logged and yields null, so one bad file doesn't abort the whole search.
     */
    private suspend fun getFileMatches(tokens: List<SearchToken>, file: FileListingEntry.DayFile): FileSearchResult? {
        return try {
            val text = withContext(ioContext) { file.file.readText() }
            fileMatcher.matchFile(text, tokens, file.date)
        } catch (e: Exception) {
            // ensureActive throws CancellationException when this job is no longer active, so a
            // search cancelled by newer tokens stops instead of being logged as a failure.
            currentCoroutineContext().ensureActive() // catch all except cancellation
            logger.suspendLogException(e, "search failed for file ${file.file}", TAG)
            null
        }
    }

    private val fileMatcher = FileMatcher(computeContext, skipShortMatches = true)

    /**
     * No replay; the two extra buffer slots let tryEmit in setSearchTokens succeed without
     * suspending while the eager collector in searchResults is busy.
     */
    private val searchTokens = MutableSharedFlow<List<SearchToken>>(extraBufferCapacity = 2)

    /**
     * Emits the day files, newest first, followed by
     * [FileListingEntry.ListingComplete] once the listing has completed.
     */
    private val dayFiles: Deferred<SharedFlow<FileListingEntry>> = viewModelScope.async {
        // The disk walk runs once per ViewModel and every entry is replayed, so each later search
        // sees the full listing without rescanning. A shared flow never completes, so
        // ListingComplete marks the end for searchFiles.
        getDayFiles(fileHelper.await())
            .flowOn(ioContext)
            .onCompletion { emit(FileListingEntry.ListingComplete) }
            .shareIn(viewModelScope, SharingStarted.Eagerly, replay = Int.MAX_VALUE)
    }

    /** Lists the day files of [helper], newest first. */
    private fun getDayFiles(helper: PtoFileHelper): Flow<FileListingEntry> = flow {
        // Only directories with integer names count as years; if listFiles returns null, the flow
        // ends at once and only ListingComplete is emitted.
        val yearDirs = helper.pagesDir.listFiles { file -> file.isDirectory && file.name.toIntOrNull() != null }
            ?: return@flow
        // Years are compared as integers, while months and day files below are sorted by their
        // name strings.
        yearDirs.sortByDescending { it.name.toInt() }
        for (yearDir in yearDirs) {
            val monthDirs = yearDir.listFiles { file -> file.isDirectory && file.name.toIntOrNull() != null }
                ?: continue
            monthDirs.sortByDescending { it.name }
            for (monthDir in monthDirs) {
                val files = monthDir.listFiles { file -> DAY_FILE_REGEX.matches(file.name) } ?: continue
                files.sortByDescending { it.name }
                for (file in files) {
                    // If toInt or LocalDate.of throws for names that don't form a valid date, the
                    // exception ends the listing flow.
                    val date = LocalDate.of(
                        yearDir.name.toInt(),
                        monthDir.name.toInt(),
                        file.nameWithoutExtension.toInt(),
                    )
                    emit(FileListingEntry.DayFile(date, file))
                }
            }
        }
    }

    /** Error tokens of the current search input. */
    val errorTokens: Flow<List<SearchToken.ErrorToken>> = searchTokens
        .map { tokens -> tokens.filterIsInstance<SearchToken.ErrorToken>() }

    /**
     * The results of the tokens last searched, newest page first, as far as that search has come;
     * a new view shows them at once. This must be initialized before searchResults.
     */
    val resultList = MutableStateFlow<List<FileSearchResult>>(emptyList())

    private var currentQueryScope: Job? = null
    private var isFirst = true

    /**
     * Flow sending updates to the current search results for [searchTokens].
     *
     * Cancels previously started searches as soon as [searchTokens] emits a
     * new value.
     */
    val searchResults: SharedFlow<SearchResultEvent> = searchTokens
        .map { tokens -> tokens.filterNot { it is SearchToken.ErrorToken } }
        .timeWindow { tokensWindow -> emit(tokensWindow.last()) }
        .distinctUntilChanged()
        .transformLatest { tokens ->
            if (isFirst) {
                isFirst = false
                yield()
            }
            currentQueryScope = currentCoroutineContext().job
            // Cleared before each search, so resultList only ever holds results for the tokens now
            // being searched.
            resultList.value = emptyList()
            try {
                // Each batch is merged into resultList and the whole list is resorted newest
                // first. For example, [Mar 5, Mar 1] plus [Mar 3] gives [Mar 5, Mar 3, Mar 1].
                // Because the shared flow is conflated, a slow collector may miss events, but
                // resultList still gets every batch.
                emitAll(searchFiles(tokens).onEach { event ->
                    // files are searched in parallel, so results are sorted in here
                    if (event is SearchResults) resultList.value = (resultList.value + event.results).sortedByDescending { it.date }
                })
            } finally {
                // Also runs when transformLatest cancels this block because newer tokens arrived.
                currentQueryScope = null
            }
        }
        .buffer(Channel.CONFLATED)
        .shareIn(
            viewModelScope + computeContext,
            SharingStarted.Eagerly,
            replay = 1,
        )

    /** Searches all day files for [tokens], with up to [searchParallelism] files at a time. */
    private fun searchFiles(tokens: List<SearchToken>): Flow<SearchResultEvent> = channelFlow<SearchResultEvent> {
        // acquire runs inside collect before launch, so reading the listing suspends while eight
        // file searches are running. release in finally frees the permit even on failure or
        // cancellation.
        val semaphore = Semaphore(searchParallelism)
        // takeWhile ends collection at ListingComplete. channelFlow then waits for the launched
        // children, and only then can onCompletion emit SearchCompletion.
        dayFiles.await()
            .takeWhile { it !is FileListingEntry.ListingComplete }
            .filterIsInstance<FileListingEntry.DayFile>()
            .collect { file ->
                semaphore.acquire()
                launch {
                    try {
                        // A null result (no match or a logged failure) sends nothing.
                        getFileMatches(tokens, file)?.let { send(SearchResults(listOf(it))) }
                    } finally {
                        semaphore.release()
                    }
                }
            }
    }
        .timeWindow { events -> transformSearchResultEventWindow(events) }
        .onCompletion { emit(SearchCompletion) }

    /** Merges consecutive [SearchResults] of a window into a single event. */
    private suspend fun FlowCollector<SearchResultEvent>.transformSearchResultEventWindow(
        events: List<SearchResultEvent>,
    ) {
        // A window holding one event is passed through unchanged.
        if (events.size == 1) {
            emit(events.single())
            return
        }
        // Runs of SearchResults are merged into one; any other event first flushes the pending
        // run, which keeps the order. For example, [R(a), R(b), X, R(c)] becomes R([a, b]), X,
        // R([c]).
        var collectedResults: MutableList<FileSearchResult>? = null
        for (event in events) {
            if (event is SearchResults) {
                val results = collectedResults
                if (results == null) {
                    collectedResults = event.results.toMutableList()
                } else {
                    results.addAll(event.results)
                }
                continue
            }
            collectedResults?.let { emit(SearchResults(it)) }
            collectedResults = null
            emit(event)
        }
        collectedResults?.let { emit(SearchResults(it)) }
    }

    sealed class FileListingEntry {
        data class DayFile(val date: LocalDate, val file: File) : FileListingEntry()

        /** Value signaling that the file listing has completed. */
        data object ListingComplete : FileListingEntry()
    }

    /**
     * Parcelize lets this be stored in the SavedStateHandle; state holds the list's own saved
     * state, or null.
     */
    @Parcelize
    data class RecyclerViewState(
        val tokens: List<SearchToken>,
        val lastDate: LocalDate,
        val state: Parcelable?,
    ) : Parcelable

    override fun setSearchTokens(tokens: List<SearchToken>) {
        // tryEmit never suspends; if the buffer is full it returns false and these tokens are
        // dropped, since the result is ignored.
        searchTokens.tryEmit(tokens)
    }

    companion object {
        /**
         * Uses the file helper's pattern, so only names it accepts are listed as day files.
         */
        private val DAY_FILE_REGEX = PtoFileHelper.DAY_FILE_REGEX

        /**
         * Binds IO and Default dispatchers and the application-wide file helper and logger;
         * createSavedStateHandle takes the handle from the creation extras of the owner.
         */
        val Factory = viewModelFactory {
            initializer {
                SearchViewModel(
                    ioContext = Dispatchers.IO,
                    computeContext = Dispatchers.Default,
                    fileHelper = PtoApplication.getInstance().fileHelper,
                    logger = PtoApplication.getInstance().logger,
                    handle = createSavedStateHandle(),
                )
            }
        }
    }
}

/** Property stored under [key] in a [SavedStateHandle]. */
private class SavedStateProperty<T>(
    private val handle: SavedStateHandle,
    private val key: String,
) : ReadWriteProperty<Any?, T?> {
    /**
     * Gives null when the key is absent; the stored value is cast to T without a check.
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>): T? = handle[key]

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
        handle[key] = value
    }
}
