/*
 * A text view that shows a message for a limited time and hides it again, fading in and out
 * through animations while attached to a window. showText sets the text, restarts the hide timer
 * and then asks onShowSnackbar to appear; the delayed runnable, hide and a touch down all end in
 * onHideSnackbar. The flag isSnackBarShowing is shared by both paths, so each transition runs only
 * once per change, and each cancels any running animation before starting its own.
 */
package de.zalrevan.pto.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.appcompat.widget.AppCompatTextView
import de.zalrevan.pto.R
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class CustomSnackBar(context: Context, attrs: AttributeSet?) : AppCompatTextView(
    context, attrs, R.attr.customSnackBarStyle
) {
    private var isSnackBarShowing: Boolean = false

    private val hideRunnable = Runnable {
        hide()
    }

    override fun onDetachedFromWindow() {
        animation?.cancel()
        // With the animation cancelled here, visibility is set directly from the flag rather than
        // left to an animation listener.
        visibility = if (isSnackBarShowing) VISIBLE else INVISIBLE
        super.onDetachedFromWindow()
    }

    fun hide() {
        if (!isSnackBarShowing) return
        onHideSnackbar()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN && isSnackBarShowing) {
            onHideSnackbar()
        }
        // Returning false leaves the touch unconsumed, so the view receives no further events of
        // that gesture and the touch can reach views below.
        return false
    }

    fun showText(text: CharSequence, duration: Duration = 3.toDuration(DurationUnit.SECONDS)) {
        setText(text)
        // Removing the pending runnable restarts the timer, so a 3 second message replaced after 2
        // seconds stays another full 3 seconds.
        removeCallbacks(hideRunnable)
        postDelayed(hideRunnable, duration.inWholeMilliseconds)
        onShowSnackbar()
    }

    private fun onHideSnackbar() {
        isSnackBarShowing = false
        animation?.cancel()
        if (isAttachedToWindow) {
            val disappearAnim = AnimationUtils.loadAnimation(context, R.anim.snackbar_disappear)
            disappearAnim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationEnd(animation: Animation) {
                    // Visibility changes only after the fade ends, so the disappearing animation
                    // stays visible while it runs.
                    visibility = INVISIBLE
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })
            startAnimation(disappearAnim)
        } else {
            visibility = INVISIBLE
        }
    }

    private fun onShowSnackbar() {
        // While already showing, showText only changes the text and timer, without replaying the
        // appear animation.
        if (isSnackBarShowing) return
        isSnackBarShowing = true
        animation?.cancel()
        if (isAttachedToWindow) {
            val appearAnim = AnimationUtils.loadAnimation(context, R.anim.snackbar_appear)
            appearAnim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                    visibility = VISIBLE
                }

                override fun onAnimationEnd(animation: Animation) {}
                override fun onAnimationRepeat(animation: Animation) {}
            })
            startAnimation(appearAnim)
        } else {
            visibility = VISIBLE
        }
    }
}
