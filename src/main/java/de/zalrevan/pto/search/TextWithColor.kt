/*
 * Pairs a color int with a string as a value type; equality and the hash both use text and color,
 * so equal pairs match in sets and maps.
 */
package de.zalrevan.pto.search

import androidx.annotation.ColorInt

class TextWithColor(
    @ColorInt
    val color: Int,
    val text: String,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TextWithColor) return false
        return text == other.text && color == other.color
    }

    override fun hashCode(): Int = text.hashCode() * 31 + color.hashCode()

    override fun toString(): String = "TextWithColor(text=$text, color=$color)"
}
