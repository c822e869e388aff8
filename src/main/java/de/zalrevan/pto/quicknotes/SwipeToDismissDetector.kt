/*
 * Lets a view be dragged sideways and flung away by changing its scrollX. onTouch passes events to
 * a GestureDetector: taps and long presses become performClick and performLongClick, drags set
 * scrollX, and flings or a release either settle back to 0 or continue off-screen through the
 * Scroller. calculateScrollPosition advances the Scroller one frame at a time. state moves from
 * RESTING through SETTLING or DISMISSING, and reaching DISMISSED calls the listener. A touch that
 * starts inside the system gesture insets, widened vertically by an offset, is not handled.
 */
package de.zalrevan.pto.quicknotes

import android.view.GestureDetector
import android.view.GestureDetector.OnGestureListener
import android.view.MotionEvent
import android.view.View
import android.widget.Scroller
import androidx.core.graphics.Insets
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sign

/**
 * Swipe-to-dismiss handling for [view] that still performs clicks and long clicks on it.
 */
class SwipeToDismissDetector(
    private val view: View,
    private val scroller: Scroller,
) : View.OnTouchListener {

    enum class SwipeState {
        RESTING, SETTLING, DISMISSING, DISMISSED
    }

    /**
     * Called with the view once state becomes DISMISSED, either from onScroll or from
     * calculateScrollPosition.
     */
    var onSwipeDismissListener: OnSwipeDismissListener? = null

    /**
     * Set by InsetsListener. Until then it is NONE, so a down anywhere in the view is accepted.
     */
    private var swipeInsets: Insets = Insets.NONE
    private var state: SwipeState = SwipeState.RESTING

    private val gestureDetector = GestureDetector(view.context, object : OnGestureListener {
        override fun onDown(e: MotionEvent): Boolean = false
        override fun onShowPress(e: MotionEvent) {}
        override fun onSingleTapUp(e: MotionEvent): Boolean = view.performClick()

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            val view = this@SwipeToDismissDetector.view
            if (e1 == null) return true
            // Uses the total distance since the down event, not distanceX. For example, a finger
            // moved 120 px to the right gives scrollX -120, which draws the content shifted right.
            view.scrollX = (e1.x - e2.x).roundToInt()
            // A drag past the full width dismisses at once. With width 400, a drag of 401 px does
            // so.
            if (abs(view.scrollX) > view.width) {
                state = SwipeState.DISMISSED
                onSwipeDismissListener?.onSwipeDismiss(view)
            }
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            view.performLongClick(e.x, e.y)
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            if (e1 == null) return true
            // A mostly vertical fling settles back instead. With vx 100 and vy 1000, 100 < 200, so
            // the view settles.
            if (abs(velocityX) < abs(velocityY) * 0.2f) {
                startSettleScroll()
            } else {
                checkScrollEnd(velocityX)
            }
            return true
        }
    })

    private val calculateScrollPositionRunnable = Runnable {
        calculateScrollPosition()
    }

    /**
     * Runs once per animation frame and reposts itself while the Scroller is running. When the
     * Scroller finishes, SETTLING becomes RESTING and DISMISSING becomes DISMISSED.
     */
    private fun calculateScrollPosition() {
        if (scroller.computeScrollOffset()) {
            view.scrollX = scroller.currX
            // Because the fling bounds are unlimited, it stops as soon as the view is past its
            // width rather than waiting for the fling to slow down.
            if (state == SwipeState.DISMISSING && abs(scroller.currX) > view.width) {
                scroller.forceFinished(true)
                state = SwipeState.DISMISSED
                onSwipeDismissListener?.onSwipeDismiss(view)
            } else {
                view.postOnAnimation(calculateScrollPositionRunnable)
            }
        } else {
            if (state == SwipeState.SETTLING) {
                state = SwipeState.RESTING
            } else if (state == SwipeState.DISMISSING) {
                state = SwipeState.DISMISSED
                onSwipeDismissListener?.onSwipeDismiss(view)
            }
        }
    }

    private fun checkScrollEnd(velocity: Float) {
        val view = this.view
        var velocity = velocity
        // Past 60% of the width, the speed is raised to at least 4 × width, pointing away from
        // rest. With width 500, scrollX 350 and velocity 0, velocity becomes -2000, and the
        // Scroller gets +2000, pushing scrollX further out.
        if (abs(view.scrollX) > view.width * 0.6) {
            val minCanDismissVelocity = 4f * view.width
            if (abs(velocity) < minCanDismissVelocity) {
                velocity = -sign(view.scrollX.toFloat()) * minCanDismissVelocity
            }
        }
        // The velocity is negated because scrollX moves opposite to the finger.
        scroller.fling(
            view.scrollX, view.scrollY,
            -velocity.toInt(), 0,
            Int.MIN_VALUE, Int.MAX_VALUE,
            0, 0,
        )
        // finalX is where the fling would stop. If that is still within the width, the view
        // settles back; otherwise the fling is animated as a dismissal.
        if (abs(scroller.finalX) < view.width) {
            startSettleScroll()
        } else {
            state = SwipeState.DISMISSING
            calculateScrollPosition()
        }
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // A swipe that dismissed the view already, by a move past its width, takes no more
        // touches, so the listener runs once.
        if (state == SwipeState.DISMISSED) return true
        // A new touch stops any running animation, so the finger takes over from the current
        // scrollX.
        scroller.forceFinished(true)
        view.removeCallbacks(calculateScrollPositionRunnable)
        // The inset test runs only on the down event. Returning false leaves the event to the
        // view's own handling.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            if (event.x < swipeInsets.left || event.x > v.width - swipeInsets.right ||
                event.y < swipeInsets.top || event.y > v.height - swipeInsets.bottom) return false
        }
        gestureDetector.onTouchEvent(event)
        when (event.actionMasked) {
            // A release with no fling running is judged with zero velocity: it settles back, or
            // dismisses if the view is past 60% of its width.
            MotionEvent.ACTION_UP -> if (scroller.isFinished) {
                checkScrollEnd(0f)
            }
            MotionEvent.ACTION_CANCEL -> {
                startSettleScroll()
            }
        }
        return true
    }

    /**
     * Animates scrollX from its current value back to 0, since dx is -scrollX.
     */
    private fun startSettleScroll() {
        val view = this.view
        scroller.startScroll(view.scrollX, view.scrollY, -view.scrollX, 0)
        state = SwipeState.SETTLING
        calculateScrollPosition()
    }

    /**
     * Each call stores the new gesture insets and returns the insets unchanged, so the caller can
     * pass them on.
     */
    fun onApplyWindowInsets(insets: WindowInsetsCompat, verticalOffset: Int): WindowInsetsCompat =
        InsetsListener(this, verticalOffset).onApplyWindowInsets(view, insets)

    fun interface OnSwipeDismissListener {
        fun onSwipeDismiss(view: View)
    }

    companion object {
        private class InsetsListener(
            private val detector: SwipeToDismissDetector,
            private val verticalOffset: Int,
        ) : OnApplyWindowInsetsListener {
            override fun onApplyWindowInsets(view: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
                val typeMask = WindowInsetsCompat.Type.systemGestures()
                val insets = windowInsets.getInsets(typeMask)
                // The vertical offset widens both the top and bottom bands. With a top inset of 0
                // and an offset of 24, downs in the top 24 px are not handled.
                detector.swipeInsets = Insets.of(
                    /* left = */ insets.left,
                    /* top = */ insets.top + verticalOffset,
                    /* right = */ insets.right,
                    /* bottom = */ insets.bottom + verticalOffset,
                )
                return windowInsets
            }
        }
    }
}
