/*
 * A text with start and end positions whose equality, hash and string form all use the same three
 * fields, so two instances with equal text and positions compare equal.
 */
package de.zalrevan.pto.page

class StringWithSelection(val start: Int, val end: Int, val text: String) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StringWithSelection) return false

        if (text != other.text) return false
        if (start != other.start) return false
        if (end != other.end) return false

        return true
    }

    override fun hashCode(): Int {
        var result = text.hashCode()
        result = 31 * result + start
        result = 31 * result + end
        return result
    }

    override fun toString(): String =
        "StringWithSelection(text=$text, start=$start, end=$end)"
}
