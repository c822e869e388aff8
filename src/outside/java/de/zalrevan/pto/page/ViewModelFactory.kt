/*
 * Builds the app's view models from one factory, passing each its SavedStateHandle or
 * collaborators taken from the application context. The secondary constructors all feed the
 * primary one, which keeps the application context and an optional page date. create then picks
 * the view model to build by its class. View models tied to one page need that date, so a factory
 * made without it fails when asked for them.
 */
package de.zalrevan.pto.page

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.savedstate.SavedStateRegistryOwner
import de.zalrevan.pto.backup.ImportZipViewModel
import de.zalrevan.pto.quicknotes.NoteAppender
import de.zalrevan.pto.quicknotes.QuickNoteViewModel
import de.zalrevan.pto.search.SearchViewModel
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers

class ViewModelFactory : AbstractSavedStateViewModelFactory {

    private val appContext: Context
    private val currentDate: LocalDate?
    private val noteAppenderFileAccessor: NoteAppenderFileAccessor? = null

    /**
     * An activity serves as both the context and the saved-state owner, and no page date is set.
     */
    constructor(activity: AppCompatActivity) : this(activity, activity, null, null)

    /**
     * requireContext throws when the fragment is not attached. The date is needed only for
     * page-bound view models.
     */
    constructor(fragment: Fragment, currentDate: LocalDate? = null) : this(
        fragment.requireContext(), fragment, null, currentDate
    )

    constructor(
        context: Context,
        owner: SavedStateRegistryOwner,
        defaultArgs: Bundle? = null,
        currentDate: LocalDate? = null,
    ) : super(owner, defaultArgs) {
        this.currentDate = currentDate
        // Only the application context is kept, so the factory holds no reference to the activity
        // or fragment context it was given.
        this.appContext = context.applicationContext
    }

    override fun <T : ViewModel> create(key: String, modelClass: Class<T>, handle: SavedStateHandle): T {
        // The cast to T is unchecked. Each branch builds the exact class it matched on, which is
        // what lets the cast hold.
        @Suppress("UNCHECKED_CAST")
        return when (modelClass) {
            // Example: a factory built from an activity has no date, so requesting this model
            // throws IllegalStateException.
            EditPageViewModel::class.java -> EditPageViewModel(
                savedStateHandle = handle,
                currentDatePage = requireCurrentDate(modelClass),
                getToday = appContext.getTodayProvider(),
                getPageContentServiceProvider = appContext.getPageContentServiceProvider(),
                preferencesRepo = appContext.getPreferencesRepository(),
                defaultDispatcher = Dispatchers.Default,
            )
            PasteViewModel::class.java -> PasteViewModel(handle)
            FileHintsViewModel::class.java -> FileHintsViewModel(
                getPageContentServiceProvider = appContext.getPageContentServiceProvider(),
                currentDatePage = requireCurrentDate(modelClass),
                defaultDispatcher = Dispatchers.Default,
            )
            // Search uses no page date. It gets Dispatchers.IO as its background dispatcher as
            // well as the default one.
            SearchViewModel::class.java -> SearchViewModel(
                dayFileRegex = SearchViewModel.DAY_FILE_REGEX,
                defaultDispatcher = Dispatchers.Default,
                backgroundDispatcher = Dispatchers.IO,
                getPageFiles = appContext.getFileHelper(),
                pageRepository = appContext.getLogger(),
            )
            PreviewPageViewModel::class.java -> PreviewPageViewModel(
                getPageContentServiceProvider = appContext.getPageContentServiceProvider(),
                currentDatePage = requireCurrentDate(modelClass),
                defaultDispatcher = Dispatchers.Default,
            )
            ImportZipViewModel::class.java -> ImportZipViewModel(
                appContext.getPtoApplication().uriInspector,
                handle,
            )
            // A new NoteAppender is built for each QuickNoteViewModel and shares the application's
            // page write signal.
            QuickNoteViewModel::class.java -> QuickNoteViewModel(
                applicationScope = appContext.getApplicationScope(),
                noteAppender = NoteAppender(
                    getTimeFormatter = NoteAppender.TIME_FORMATTER,
                    preferencesRepository = appContext.getPreferencesRepository(),
                    getPageFiles = appContext.getFileHelper(),
                    pageWriteSignal = appContext.getPtoApplication().pageWriteSignal,
                    noteAppenderFileAccessor = noteAppenderFileAccessor,
                ),
                pageRepository = appContext.getLogger(),
            )
            else -> error("ViewModel class not registered: $modelClass")
        } as T
    }

    /**
     * Throws IllegalStateException naming the requested class when the factory was created without
     * a date.
     */
    private fun requireCurrentDate(modelClass: Class<*>): LocalDate {
        return checkNotNull(currentDate) { "currentDate is required for $modelClass" }
    }
}
