/*
 * Runs as the fragment's creation coroutine: each time the lifecycle reaches STARTED, two child
 * coroutines collect search mode into the back-press callback and calendar events into the event
 * collector. repeatOnLifecycle cancels both when the lifecycle drops below STARTED and relaunches
 * them on the next start.
 */
package de.zalrevan.pto.page

import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class EditPageFragmentOnCreateLambda(
    private val fragment: EditPageFragment,
    private val searchCloseBackPressCallback: OnBackPressedCallback,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope): Unit = with(fragment) {
        activeLifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            launch {
                collectSearchMode()
            }
            launch {
                // Each restart re-collects this flow; the collector's handled flag keeps a
                // redelivered event from inserting its text twice.
                viewModel.calendarQuery!!.eventsFlow
                    .collect(EditPageFragmentEventCollector(fragment))
            }
        }
    }

    // the back press callback that closes the search is only active in search mode
    private suspend fun collectSearchMode() {
        val flow = fragment.viewModel.searchViewModel.isSearchMode
        flow.collect { searchCloseBackPressCallback.isEnabled = it }
    }
}
