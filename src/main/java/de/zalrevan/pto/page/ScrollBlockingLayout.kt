/*
 * A ConstraintLayout that keeps the children with ids toolbarContainer and bottomToolbar as they
 * are added. On each touch-down it calls onTouchDownListener and, unless the touch starts inside
 * one of those two children, asks its parent not to intercept the gesture. Key events reach
 * keyInterceptor before normal dispatch, focus changes are passed to windowFocusListener, and from
 * Android Q on each layout excludes the top toolbar's bounds from system gestures.
 */
package de.zalrevan.pto.page

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import de.zalrevan.pto.R

class ScrollBlockingLayout(
    context: Context, attrs: AttributeSet?,
) : ConstraintLayout(context, attrs) {

    private var toolbar: View? = null
    private var bottomToolbar: View? = null

    /**
     * Strict bounds test of the first pointer against the child's frame in this layout's
     * coordinates; a null view counts as outside, so with no toolbars every touch-down blocks
     * interception.
     */
    private fun isInView(view: View?, event: MotionEvent): Boolean {
        return event.getX(0) > (view?.left ?: return false) &&
                event.getX(0) < view.right &&
                event.getY(0) > view.top &&
                event.getY(0) < view.bottom
    }

    override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams) {
        super.addView(child, index, params)

        when (child.id) {
            R.id.toolbarContainer -> toolbar = child
            R.id.bottomToolbar -> bottomToolbar = child
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            onTouchDownListener()
            if (isInView(toolbar, ev).not() && isInView(bottomToolbar, ev).not()) {
                parent.requestDisallowInterceptTouchEvent(true)
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // A true result consumes the key and skips the default dispatch.
        if (keyInterceptor(event)) return true
        return super.dispatchKeyEvent(event)
    }

    override fun onLayout(
        changed: Boolean,
        l: Int, t: Int,
        r: Int, b: Int,
    ) {
        super.onLayout(changed, l, t, r, b)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            toolbar?.let { tb ->
                gestureExclusionRect[0].let(tb::getHitRect)
                systemGestureExclusionRects = gestureExclusionRect
            }
        }
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        windowFocusListener(hasWindowFocus)
    }

    private val gestureExclusionRect = listOf(Rect())

    var onTouchDownListener: () -> Unit = {}
    var keyInterceptor: (KeyEvent) -> Boolean = { false }
    var windowFocusListener: (hasWindowFocus: Boolean) -> Unit = {}
}
