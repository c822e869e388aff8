/*
 * Immutable value holding text, two start/end selection ranges and a preChangeId; equality
 * compares every field.
 */
package de.zalrevan.pto.page.undo

data class TextSnapshot(
    val text: String,
    val selectionStart: Int,
    val selectionEnd: Int,
    val preSelectionStart: Int,
    val preSelectionEnd: Int,
    val preChangeId: Int,
)
