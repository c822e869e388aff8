/*
 * Immutable value pairing a text snapshot with integer change id and transaction tag; equality
 * compares all three.
 */
package de.zalrevan.pto.page.undo

data class TextChange (
    val snapshot: TextSnapshot,
    val changeId: Int,
    val transactionTag: Int,
)
