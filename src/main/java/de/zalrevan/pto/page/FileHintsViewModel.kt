package de.zalrevan.pto.page

import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import de.zalrevan.pto.PtoApplication
import de.zalrevan.pto.files.PtoPageContentServiceProvider
import de.zalrevan.pto.util.myTransformLatest
import java.time.LocalDate
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.plus

class FileHintsViewModel(
    repo: PtoPageContentServiceProvider,
    date: LocalDate,
    computeContext: CoroutineContext,
) : ViewModel() {

    val prevDate = date.minusDays(1)
    val nextDate = date.plusDays(1)

    /**
     * Negative means no trigger has been accepted yet; uptime is never negative.
     */
    var lastHide = -1L

    /**
     * The two extra slots let the non-suspending tryEmit in triggerHide succeed while the
     * collector is still busy with an earlier value. The replayed last value reaches the hints
     * flow when it starts after the page's resume has emitted.
     */
    val showWithDelay = MutableSharedFlow<Boolean>(replay = 1, extraBufferCapacity = 2)
    val hints = flow {
        // The scope lasts only while hints is collected, so both obtain calls are tied to that
        // collection and end with it.
        coroutineScope {
            val prev = repo.obtain(prevDate, this)
            val next = repo.obtain(nextDate, this)
            val combined = combine(prev.hints, next.hints, ::Hints)
            // each trigger hides the hints, then shows them again after 15 seconds
            val visibility = showWithDelay
                .myTransformLatest { show ->
                    if (show) {
                        emit(false)
                        delay(15_000)
                    }
                    emit(true)
                }
                .distinctUntilChanged()
            emitAll(
                visibility.myTransformLatest { visible ->
                    if (visible) {
                        emitAll(combined)
                    } else {
                        // Hidden hints use the same null pair as the initial state.
                        emit(Hints(null, null))
                    }
                }
            )
        }
    }.stateIn(viewModelScope + computeContext, SharingStarted.WhileSubscribed(5_000), Hints(null, null))

    /** The hints that the neighbouring pages show of themselves. */
    data class Hints(val prev: String?, val next: String?)

    fun triggerHide() {
        val now = SystemClock.uptimeMillis()
        val last = lastHide
        // ignore triggers within one second of the previous one
        if (last < 0 || now - last > 1_000) {
            lastHide = now
            showWithDelay.tryEmit(true)
        }
    }

    companion object {
        val Factory = viewModelFactory {
            initializer {
                val app = checkNotNull(this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]) as PtoApplication
                FileHintsViewModel(
                    repo = app.pageContentServiceProvider,
                    date = requireNotNull(get(PtoPageContract.CURRENT_DATE_KEY)),
                    computeContext = Dispatchers.Default,
                )
            }
        }
    }
}
