package de.zalrevan.pto.files

import java.time.LocalDate

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Signals writes to pages made by [PageRepository].
 */
class PageWriteSignal {

    /**
     * Without replay, late subscribers never see earlier writes; without subscribers, every
     * emission is discarded.
     */
    private val _flow = MutableSharedFlow<PageWrite>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val flow: SharedFlow<PageWrite> = _flow

    fun emit(date: LocalDate, content: String?) {
        // A subscriber that still holds an unconsumed write gets this newer one in its place, so a
        // slow listener never fails the writer.
        check(_flow.tryEmit(PageWrite(date, content)))
    }

    data class PageWrite(val date: LocalDate, val content: String?)
}
