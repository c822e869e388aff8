/*
 * The two kinds of styling a decorator can return: a text appearance style resource or a
 * background drawable.
 */
package de.zalrevan.datepicker

import android.graphics.drawable.Drawable
import androidx.annotation.StyleRes

sealed class Decoration {
    data class TextAppearance(
        @field:StyleRes
        val styleId: Int,
    ) : Decoration()

    data class Background(
        val drawable: Drawable,
    ) : Decoration()
}
