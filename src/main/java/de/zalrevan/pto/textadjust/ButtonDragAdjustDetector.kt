/*
 * Turns a touch sequence on a view into either a click or a drag-adjust gesture reported to a
 * DragAdjustListener. ACTION_DOWN keeps a copy of the event as the anchor, and each ACTION_MOVE
 * measures its offset from that anchor. Once either axis passes the touch slop, the listener gets
 * one onDragAdjustStart and then onDragAdjust calls. ACTION_UP fires the click only if no
 * adjustment was reported. Both ACTION_UP and ACTION_CANCEL recycle the anchor and let the parent
 * intercept touches again.
 */
package de.zalrevan.pto.textadjust

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_CANCEL
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import android.view.MotionEvent.obtain
import android.view.View
import android.view.View.OnTouchListener
import android.view.ViewConfiguration
import kotlin.math.abs

/**
 * Detects dragging on a button and notifies callbacks. The gestures always start when
 * the button is pressed down. If the button is clicked without being dragged, the normal
 * click listener is called.
 */
class ButtonDragAdjustDetector(
    context: Context,
    val listener: DragAdjustListener,
) : OnTouchListener {

    /**
     * A private copy obtained on ACTION_DOWN, and null between gestures, so move, up and cancel
     * events without a preceding down return false.
     */
    private var startEvent: MotionEvent? = null
    private var didDrag = false
    private var didAdjust = false
    private val scaledTouchSlop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View, event: MotionEvent): Boolean = when (event.actionMasked) {
        ACTION_DOWN -> {
            // Recycles a leftover copy when an earlier gesture never received up or cancel.
            startEvent?.recycle()
            startEvent = obtain(event)
            didDrag = false
            didAdjust = false
            // Set by hand because returning true from the listener keeps the view's own
            // onTouchEvent from running.
            view.isPressed = true
            true
        }
        ACTION_MOVE -> {
            startEvent?.let { startEvent ->
                val deltaX = event.x - startEvent.x
                val deltaY = event.y - startEvent.y
                // With a slop of 24 px, a move of 10 px in x and 30 px in y starts the drag,
                // because one axis is enough.
                if (!didDrag && (abs(deltaX) >= scaledTouchSlop || abs(deltaY) >= scaledTouchSlop)) {
                    didDrag = true
                    listener.onDragAdjustStart(startEvent)
                }
                // The parent is locked only on the first adjustment the listener reports, so a
                // scrolling parent stops stealing the gesture from then on.
                if (didDrag && listener.onDragAdjust(startEvent, event) && !didAdjust) {
                    didAdjust = true
                    view.parent?.requestDisallowInterceptTouchEvent(true)
                }
                true
            } ?: false
        }
        ACTION_UP -> {
            startEvent?.let { startEvent ->
                view.isPressed = false
                // The end of a drag can also count as an adjustment, which suppresses the click.
                if (didDrag && listener.onDragAdjustEnd(startEvent, event)) {
                    didAdjust = true
                }
                if (!didAdjust) {
                    view.performClick()
                }
                startEvent.recycle()
                this.startEvent = null
                view.parent?.requestDisallowInterceptTouchEvent(false)
                true
            } ?: false
        }
        ACTION_CANCEL -> {
            startEvent?.let { startEvent ->
                view.isPressed = false
                // On cancel the listener's result is ignored and no click is performed.
                if (didDrag) {
                    listener.onDragAdjustEnd(startEvent, event)
                }
                startEvent.recycle()
                this.startEvent = null
                view.parent?.requestDisallowInterceptTouchEvent(false)
                true
            } ?: false
        }
        else -> true
    }

    /**
     * onDragAdjustStart is called once when the slop is crossed, onDragAdjust on every later move,
     * and onDragAdjustEnd on up or cancel, but only after a drag.
     */
    interface DragAdjustListener {
        /** @return true if adjusted */
        fun onDragAdjust(startEvent: MotionEvent, event: MotionEvent): Boolean
        fun onDragAdjustStart(startEvent: MotionEvent)
        fun onDragAdjustEnd(startEvent: MotionEvent, event: MotionEvent): Boolean
    }
}
