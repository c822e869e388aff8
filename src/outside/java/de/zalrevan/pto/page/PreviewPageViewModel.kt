/*
 * Shows one day's page read-only, with search highlighting. On creation it obtains the content
 * service for the date and maps each content update into a TextHighlightState that has no hints or
 * tokens. It feeds that state to a SearchPresenter. content exposes the presenter's highlighted
 * output, and setSearchTokens passes new tokens on to the presenter.
 */
package de.zalrevan.pto.page

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import de.zalrevan.pto.files.PageContentService
import de.zalrevan.pto.search.SearchInputHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import java.time.LocalDate
import kotlin.coroutines.CoroutineContext

class PreviewPageViewModel(
    pageContentServiceProvider: PageContentService.Provider,
    date: LocalDate,
    computeContext: CoroutineContext,
) : ViewModel(), SearchInputHandler {

    private val searchPresenter: SearchPresenter

    val content: StateFlow<CharSequence>

    init {
        val pageContentService = pageContentServiceProvider.obtain(date, viewModelScope)
        val tokensInput: MutableStateFlow<List<Token>?> = MutableStateFlow(null)
        // Tokens are null in every mapped state, so search terms reach the presenter only through
        // setSearchTokens, and the presenter's work runs in computeContext within viewModelScope.
        searchPresenter = SearchPresenter(
            viewModelScope = viewModelScope,
            computeContext = computeContext,
            state = pageContentService.currentContent.map { content ->
                TextHighlightState(
                    content = content,
                    hints = emptyList(),
                    hintsFrom = 0,
                    tokens = null,
                )
            },
        )
        content = searchPresenter.state
    }

    override fun setSearchTokens(tokens: List<Token>?) {
        searchPresenter.setSearchTokens(tokens)
    }

    companion object {
        val Factory = viewModelFactory {
            initializer {
                // Both the application and CURRENT_DATE_KEY must be present in the creation
                // extras, or the !! lookups throw.
                val application = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]!!
                PreviewPageViewModel(
                    date = this[PtoPageContract.CURRENT_DATE_KEY]!!,
                    pageContentServiceProvider = application.ptoApplication.pageContentServiceProvider,
                    computeContext = Dispatchers.Default,
                )
            }
        }
    }
}
