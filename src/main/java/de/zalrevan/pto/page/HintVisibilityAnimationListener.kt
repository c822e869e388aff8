/*
 * Shows a hint TextView as soon as its animation starts and, when the animation hides it, makes it
 * invisible once the animation ends.
 */
package de.zalrevan.pto.page

import android.view.View
import android.view.animation.Animation
import android.widget.TextView

internal class HintVisibilityAnimationListener(
    private val hintView: TextView,
    private val visible: Boolean
) : Animation.AnimationListener {
    override fun onAnimationEnd(animation: Animation?) {
        // INVISIBLE keeps the hint's layout space, so the surrounding views don't shift after it
        // disappears.
        if (!visible) hintView.visibility = View.INVISIBLE
    }

    override fun onAnimationRepeat(animation: Animation?) {
    }

    override fun onAnimationStart(animation: Animation?) {
        hintView.visibility = View.VISIBLE
    }
}
