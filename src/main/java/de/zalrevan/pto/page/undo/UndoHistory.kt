/*
 * Keeps a page's text snapshots on two stacks. addChange pushes onto the undo stack and empties
 * the redo stack, while undoChange and redoChange move the top change between the stacks. After
 * every step, counters publishes a new value, so observers see the counts, total size and version
 * without reading the lists.
 */
package de.zalrevan.pto.page.undo

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The changes of one page. The top of [undoChanges] is the current text, which stays when all
 * else is undone; [redoChanges] holds the undone changes, the last undone on top.
 */
class UndoHistory {
    data class Counters(
        /** The current change, -1 before the first. */
        val changeId: Int,
        val undoCount: Int,
        val redoCount: Int,
        /** Characters held by all changes, kept below a limit by the page service. */
        val totalSize: Int,
        /** Steps from the oldest kept change; undo lowers it by one, a change or redo raises it. */
        val undoVersion: Int,
    )

    val undoChanges = ArrayList<TextChange>()
    val redoChanges = ArrayList<TextChange>()

    val _counters = MutableStateFlow(Counters(-1, 0, 0, 0, 0))
    val counters: StateFlow<Counters> = _counters

    private var nextChangeId = 0

    /** [source] is the change's transaction tag: a change of the top change's transaction replaces it. */
    fun addChange(snapshot: TextSnapshot, source: Int): TextChange {
        // Ids grow with every call, so even a change that a later change of its transaction
        // replaces keeps a unique id.
        val change = TextChange(snapshot, nextChangeId++, source)
        var removedSize = redoChanges.sumOf { it.snapshot.text.length }
        redoChanges.clear()
        // The tag -1 never merges; any other tag merges only with the current top change.
        val isSameTransaction = source != -1 && undoChanges.lastOrNull()?.transactionTag == source
        if (isSameTransaction) removedSize += undoChanges.removeAt(undoChanges.lastIndex).snapshot.text.length
        undoChanges.add(change)
        val counters = _counters.value
        // Example: from empty, A (tag -1, 10 chars) gives undoCount 0, totalSize 10, version 0. B
        // (tag 5, 12 chars) gives undoCount 1, size 22, version 1. C (tag 5, 15 chars) replaces B,
        // giving size 25 and version still 1.
        _counters.value = Counters(
            changeId = change.changeId,
            undoCount = undoChanges.size - 1,
            redoCount = 0,
            totalSize = counters.totalSize - removedSize + snapshot.text.length,
            undoVersion = if (undoChanges.size == 1) 0 else counters.undoVersion + if (isSameTransaction) 0 else 1,
        )
        return change
    }

    /** Moves the current change to the redo list; returns the change that is current now. */
    fun undoChange(): TextChange? {
        // The last remaining change is the current text and is never undone, so with only one
        // change this returns null.
        if (undoChanges.size <= 1) return null
        redoChanges.add(undoChanges.removeAt(undoChanges.lastIndex))
        // Undo leaves totalSize as it is, because the moved change stays held on the redo stack
        // until the next addChange drops it.
        return undoChanges.last().also { updateCounters(it, versionStep = -1) }
    }

    fun redoChange(): TextChange? {
        val change = redoChanges.removeLastOrNull() ?: return null
        undoChanges.add(change)
        return change.also { updateCounters(it, versionStep = 1) }
    }

    private fun updateCounters(current: TextChange, versionStep: Int) {
        _counters.value = _counters.value.let {
            it.copy(
                changeId = current.changeId,
                undoCount = undoChanges.size - 1,
                redoCount = redoChanges.size,
                undoVersion = it.undoVersion + versionStep,
            )
        }
    }
}
