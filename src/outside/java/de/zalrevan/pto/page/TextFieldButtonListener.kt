/*
 * Button actions on a plain text field: clear its text, or cycle a trailing '!' and '?' marker.
 * Every edit is made in place on the field's Editable.
 */
package de.zalrevan.pto.page

import android.view.View
import android.widget.EditText

class TextFieldButtonListener(
    private val editText: EditText,
    private val classId: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (classId) {
            // Id 0 and any id other than 1 both clear the whole text.
            0 -> {
                val editable = editText.text
                // Replacing the whole range empties the field but keeps the same Editable.
                editable.replace(0, editable.length, "")
            }
            1 -> {
                // Cycles the trailing marker: none -> '!' -> '?' -> none.
                val editable = editText.text!!
                // For example "ab!" becomes "ab?", then "ab", then "ab!" again. An empty field
                // gains "!".
                val last = if (editable.isEmpty()) null else editable[editable.length - 1]
                when (last) {
                    '!' -> editable.replace(editable.length - 1, editable.length, "?")
                    '?' -> editable.replace(editable.length - 1, editable.length, "")
                    else -> editable.append("!")
                }
            }
            else -> {
                val editable = editText.text
                editable.replace(0, editable.length, "")
            }
        }
    }
}
