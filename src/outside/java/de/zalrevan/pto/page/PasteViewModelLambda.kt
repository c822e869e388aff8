/*
 * Bundles many small, unrelated lambdas into one class whose invoke branches on classId, so each
 * instance always runs the same branch. Several branches build view models from CreationExtras.
 * They take the Application from APPLICATION_KEY and other inputs from keys such as
 * CURRENT_DATE_KEY. Other branches read one setting from PtoPreferences, classify a regex match as
 * a token with a segment type, or test a value. Any classId outside 0 to 26 returns its argument
 * unchanged.
 */
package de.zalrevan.pto.page

import android.content.Context
import android.view.KeyEvent
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import de.zalrevan.pto.backup.ImportZipViewModel
import de.zalrevan.pto.page.calendar.CalendarQueryHandlerImpl
import de.zalrevan.pto.page.calendar.CalendarQueryViewModel
import de.zalrevan.pto.preferences.PtoPreferences
import de.zalrevan.pto.quicknotes.NoteAppender
import de.zalrevan.pto.quicknotes.QuickNoteViewModel
import de.zalrevan.pto.search.FileSearchResult
import de.zalrevan.pto.search.SearchViewModel
import de.zalrevan.pto.search.WordBoundTokenCreator
import de.zalrevan.pto.util.TimeProvider
import de.zalrevan.pto.util.UriInspectorImpl
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import java.time.LocalDate

/** Shared implementation of several small lambdas, selected by [classId]. */
class PasteViewModelLambda(private val classId: Int) : (Any?) -> Any? {
    /**
     * The type expected for arg depends on classId, and an argument of the wrong type throws
     * ClassCastException at the cast that opens the branch.
     */
    override fun invoke(arg: Any?): Any? {
        when (classId) {
            0 -> {
                val extras = arg as CreationExtras
                val handle = extras.createSavedStateHandle()
                return PasteViewModel(handle)
            }
            1 -> {
                val extras = arg as CreationExtras
                // The !! throws NullPointerException when the extras lack the Application entry,
                // and every later !! lookup on extras fails the same way for its key.
                val application = extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]!!
                // The cast fails unless the application's uriInspector is a UriInspectorImpl.
                val uriInspector = (application as Context).ptoApplication.uriInspector as UriInspectorImpl
                val handle = extras.createSavedStateHandle()
                return ImportZipViewModel(uriInspector, handle)
            }
            2 -> {
                val returnValue = (arg as PtoPreferences).newpageTime
                return returnValue
            }
            3 -> {
                val extras = arg as CreationExtras
                val application = extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]!!
                // Whoever creates this view model must supply the page date under CURRENT_DATE_KEY
                // and the search model under SEARCH_VM_KEY.
                val date = extras[PtoPageContract.CURRENT_DATE_KEY]!!
                return EditPageViewModel(
                    date = date,
                    todayProvider = (application as Context).todayProvider,
                    pageContentServiceProvider = application.ptoApplication.pageContentServiceProvider,
                    preferencesRepository = application.preferencesRepository,
                    computeContext = Dispatchers.Default,
                    searchModel = extras[EditPageViewModel.SEARCH_VM_KEY]!!,
                )
            }
            4 -> {
                val extras = arg as CreationExtras
                // createSavedStateHandle also needs the saved-state registry owner and the view
                // model store owner in the extras, or it throws.
                val handle = extras.createSavedStateHandle()
                return EditorSearchViewModel(handle)
            }
            5 -> {
                val extras = arg as CreationExtras
                val application = extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]!!
                val pageContentServiceProvider = (application as Context).ptoApplication.pageContentServiceProvider
                val date = extras[PtoPageContract.CURRENT_DATE_KEY]!!
                return FileHintsViewModel(
                    repo = pageContentServiceProvider,
                    date = date,
                    computeContext = Dispatchers.Default
                )
            }
            6 -> {
                val returnValue = (arg as PtoPreferences).editorFontSize
                return returnValue
            }
            7 -> {
                val extras = arg as CreationExtras
                val application = extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]!!
                val date = extras[PtoPageContract.CURRENT_DATE_KEY]!!
                val pageContentServiceProvider = (application as Context).ptoApplication.pageContentServiceProvider
                return PreviewPageViewModel(
                    pageContentServiceProvider = pageContentServiceProvider,
                    date = date,
                    computeContext = Dispatchers.Default
                )
            }
            8 -> {
                // This branch only checks that the argument is a KeyEvent and returns false for
                // every key.
                arg as KeyEvent
                return false
            }
            9 -> {
                // This branch only checks that the argument is a Boolean, ignores its value and
                // returns Unit.
                arg as Boolean
                return Unit
            }
            10 -> {
                val extras = arg as CreationExtras
                val context = extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]!!
                // Each localized today provider is built with TodaySpec from the date it is given.
                return CalendarQueryViewModel(
                    calendarQueryHandler = CalendarQueryHandlerImpl((context as Context).contentResolver),
                    preferencesRepository = context.preferencesRepository,
                    makeLocalizedTodayProvider = { date: LocalDate -> TodaySpec(date) },
                    computeContext = Dispatchers.Default
                )
            }
            11 -> {
                val returnValue = (arg as PtoPreferences).darkmode
                return returnValue
            }
            12 -> {
                val preferences = arg as PtoPreferences
                // Gives the log file date only while logging is enabled and null otherwise, so a
                // disabled setting reads the same as having no date.
                val returnValue = if (preferences.isLogfileEnabled) preferences.logfileDate else null
                return returnValue
            }
            13 -> {
                // Branches 2, 13, 14, 15 and 21 all return newpageTime in the same way, and
                // branches 17 and 18 both return isEventRemindersEnabled.
                val returnValue = (arg as PtoPreferences).newpageTime
                return returnValue
            }
            14 -> {
                val returnValue = (arg as PtoPreferences).newpageTime
                return returnValue
            }
            15 -> {
                val returnValue = (arg as PtoPreferences).newpageTime
                return returnValue
            }
            16 -> {
                val extras = arg as CreationExtras
                val application = extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]!!
                // The appender's note writer comes from FILE_ACCESSOR_KEY in the extras, and the
                // writing scope is the application's scope rather than viewModelScope.
                return QuickNoteViewModel(
                    writingScope = (application as Context).ptoApplication.applicationScope,
                    appender = NoteAppender(
                        preferencesRepository = application.preferencesRepository,
                        noteWriter = extras[QuickNoteViewModel.FILE_ACCESSOR_KEY]!!
                    ),
                    timeProvider = TimeProvider.SYSTEM,
                    logger = application.logger
                )
            }
            17 -> {
                val returnValue = (arg as PtoPreferences).isEventRemindersEnabled
                return returnValue
            }
            18 -> {
                val returnValue = (arg as PtoPreferences).isEventRemindersEnabled
                return returnValue
            }
            19 -> {
                // Returns true for an empty set of any element type, because the star projection
                // leaves the elements unchecked.
                val returnValue = (arg as Set<*>).isEmpty()
                return returnValue
            }
            20 -> {
                val preferences = arg as PtoPreferences
                // Returns newpageTime only when event reminders are enabled and null otherwise.
                val returnValue = if (preferences.isEventRemindersEnabled) preferences.newpageTime else null
                return returnValue
            }
            21 -> {
                val returnValue = (arg as PtoPreferences).newpageTime
                return returnValue
            }
            22 -> {
                // This branch only checks that the argument is a FileSearchResult and returns
                // Unit.
                arg as FileSearchResult
                return Unit
            }
            23 -> {
                val extras = arg as CreationExtras
                val application = extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]!!
                return SearchViewModel(
                    ioDispatcher = Dispatchers.IO,
                    computeContext = Dispatchers.Default,
                    fileHelper = (application as Context).ptoApplication.fileHelper,
                    logger = application.logger,
                    handle = extras.createSavedStateHandle()
                )
            }
            24 -> {
                val result = arg as MatchResult
                val token = result.value
                // Checks for blank text first, then for a full match of wordRegex, and otherwise
                // chooses Special. For example, a match of three spaces or an empty match gives
                // Blank. A token that wordRegex matches only in part gives Special, because
                // matches requires the whole token.
                val returnValue = token to if (token.isBlank()) {
                    WordBoundTokenCreator.SegType.Blank
                } else if (WordBoundTokenCreator.wordRegex.matches(token)) {
                    WordBoundTokenCreator.SegType.Word
                } else {
                    WordBoundTokenCreator.SegType.Special
                }
                return returnValue
            }
            25 -> {
                val pair = arg as Pair<*, *>
                // Tests a pair built by branch 24 for the Blank type, and any other second value
                // compares false.
                val returnValue = pair.second == WordBoundTokenCreator.SegType.Blank
                return returnValue
            }
            26 -> {
                // Returns the element when it is a CoroutineDispatcher, and null for null or for
                // any other element.
                val returnValue = (arg as CoroutineContext.Element?) as? CoroutineDispatcher
                return returnValue
            }
            else -> return arg
        }
    }
}
