/*
 * Forwards single calls to platform APIs that exist from API level 28: ringtone looping,
 * precomputed text parameters and accessibility headings, each passing true where a flag is
 * needed.
 */
package de.zalrevan.pto.reminder

import android.media.Ringtone
import android.text.PrecomputedText
import android.text.TextPaint
import android.view.View

internal object Api28Impl {
    fun setLooping(ringtone: Ringtone) = ringtone.setLooping(true)
    fun createParamsBuilder(paint: TextPaint) = PrecomputedText.Params.Builder(paint)
    fun setAccessibilityHeading(view: View) = view.setAccessibilityHeading(true)
    fun buildParams(builder: PrecomputedText.Params.Builder) {
        builder.build()
    }
}
