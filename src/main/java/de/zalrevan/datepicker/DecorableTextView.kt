/*
 * A text view that keeps its styled normal text appearance and original background, so callers can
 * restore both before applying a Decoration.
 */
package de.zalrevan.datepicker

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import de.zalrevan.pto.R

open class DecorableTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle,
) : AppCompatTextView(context, attrs, defStyleAttr) {

    val normalTextAppearance: Int
    val normalBackground: Drawable?

    init {
        val array = context.obtainStyledAttributes(
            attrs, R.styleable.DatePicker_DecorableTextView, defStyleAttr, 0,
        )
        // Falls back to TextAppearance_AppCompat when the style sets no normalTextAppearance.
        normalTextAppearance = array.getResourceId(R.styleable.DatePicker_DecorableTextView_normalTextAppearance, R.style.TextAppearance_AppCompat)
        array.recycle()
        // Read after the superclass applied attrs and style, so it holds the background from XML.
        normalBackground = background
    }

    /**
     * Only overwrites one property and returns on null, so callers must reset to the normal values
     * first, or a recycled view keeps old styling.
     */
    fun applyDecoration(decoration: Decoration?) {
        when (decoration) {
            null -> return
            is Decoration.TextAppearance -> setTextAppearance(decoration.styleId)
            is Decoration.Background -> background = decoration.drawable
        }
    }
}
