/*
 * Wires the search screen. SearchInputHelper runs the text field, the activity-scoped view model
 * runs the search, and this fragment feeds sanitized input in and renders what comes out. While
 * the view is started, three collectors update the adapter from the results and today's date, from
 * the date format setting and from the token errors. A tapped result goes to the activity as a
 * page intent carrying the first match's range and the search text.
 */
package de.zalrevan.pto.search

import android.os.Bundle
import android.text.SpannableString
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.zalrevan.pto.MainActivity
import de.zalrevan.pto.MainPtoNavigation
import de.zalrevan.pto.R
import de.zalrevan.pto.preferencesRepository
import de.zalrevan.pto.todayProvider
import de.zalrevan.pto.util.PAGE_ISO_DATE_FORMATTER
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/** Searches all pages for the tokens of its input and lists the pages that match, newest first. */
class SearchFragment : Fragment(R.layout.fragment_search) {

    /**
     * Scoped to the activity, so the input, the results and the clicked date outlive this
     * fragment's view.
     */
    private val viewModel: SearchViewModel by activityViewModels { SearchViewModel.Factory }

    /**
     * Set only while a view exists, so onViewStateRestored reaches the helper of the current view.
     */
    private var searchInputHelper: SearchInputHelper? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val searchInput: EditText = view.findViewById(R.id.searchInput)
        val errorText: TextView = view.findViewById(R.id.errorText)
        val results: RecyclerView = view.findViewById(R.id.results)

        val adapter = SearchAdapter()
        // Copied once per view creation; a later click changes only the view model's value.
        adapter.clickedResultDate = viewModel.clickedResultDate
        results.layoutManager = LinearLayoutManager(requireContext())
        results.adapter = adapter

        val searchInputHelper = SearchInputHelper(viewLifecycleOwner, searchInput, viewModel) { message ->
            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
        }
        this.searchInputHelper = searchInputHelper
        searchInputHelper.start()
        // Set only on a fresh start; after recreation the EditText brings back its own saved text.
        if (savedInstanceState == null) searchInputHelper.setSearchInput(viewModel.searchInput.value)
        // A changed input starts a new search when its tokens change, which replaces the results.
        searchInput.doAfterTextChanged {
            viewModel.searchInput.value = searchInputHelper.sanitizedSearchInputText
        }

        // textRangeBound covers the first match: fileOffset 120 with length 5 gives 120..124. It
        // is null when the result has no matches.
        adapter.onSearchResultClick = { result ->
            viewModel.clickedResultDate = result.date
            val firstMatch = result.matches.firstOrNull()
            val intent = MainActivity.createPageIntent(
                requireContext(),
                result.date,
                textRangeBound = firstMatch?.let { it.fileOffset until it.fileOffset + it.length },
                searchText = SpannableString(searchInputHelper.sanitizedSearchInputText),
            )
            (requireActivity() as MainPtoNavigation).checkPagerIntent(intent)
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // repeatOnLifecycle cancels these collectors when the view stops and restarts them
            // when it starts again, so nothing updates the list in the background.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    // Either a new result list or a new date redraws the list, so the today marker
                    // follows a date change without a new search.
                    combine(viewModel.resultList, requireContext().todayProvider.flow, ::Pair).collect { (results, today) ->
                        adapter.list.clear()
                        adapter.list.addAll(results)
                        adapter.today = today
                        adapter.todayIndex = SearchAdapter.findTodayIndex(adapter.list, today, 0)
                        @Suppress("NotifyDataSetChanged")
                        adapter.notifyDataSetChanged()
                    }
                }
                launch {
                    // distinctUntilChanged keeps other preference changes from redrawing the list.
                    requireContext().preferencesRepository.preferencesFlow
                        .map { it.isIsoDateFormatEnabled }
                        .distinctUntilChanged()
                        .collect { isIso ->
                            adapter.dateFormatter = if (isIso) PAGE_ISO_DATE_FORMATTER
                            else DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL)
                            @Suppress("NotifyDataSetChanged")
                            adapter.notifyDataSetChanged()
                        }
                }
                launch {
                    viewModel.errorTokens.collect { errorTokens ->
                        errorText.isVisible = errorTokens.isNotEmpty()
                        // One line per error: a TextMessageException gives its string resource
                        // plus ": description" when one is present, and any other error gives its
                        // toString.
                        errorText.text = errorTokens.joinToString("\n") { token ->
                            val e = token.throwable
                            if (e is TextMessageException) {
                                getString(e.messageRes) + (e.description?.let { ": $it" } ?: "")
                            } else {
                                e.toString()
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        searchInputHelper?.onViewStateRestored()
    }

    override fun onDestroyView() {
        // Cleared before the view goes, so the helper built with this view's EditText isn't kept
        // past it.
        searchInputHelper = null
        super.onDestroyView()
    }
}
