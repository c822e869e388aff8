/*
 * Adapts ButtonDragAdjustDetector callbacks into integer vertical steps for an AdjustStepListener.
 * A drag start resets the remembered step. Each move forwards only a changed step, with haptic
 * feedback when the listener accepts it. On up the final step is passed on, and on cancel 0 is
 * passed; the listener's result tells the detector whether the click is suppressed.
 */
package de.zalrevan.pto.textadjust

import android.content.Context
import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import de.zalrevan.pto.R
import de.zalrevan.pto.textadjust.ButtonDragAdjustDetector.DragAdjustListener

class LinearDragStepAdjustHandler(
    context: Context,
    private val view: View,
    private val listener: AdjustStepListener,
) : DragAdjustListener {

    /**
     * Last step reported in the current drag; it is reset by onDragAdjustStart.
     */
    private var prevStep = 0
    private val stepSize = context.resources.getDimensionPixelSize(R.dimen.drag_adjust_step_size).toFloat()

    override fun onDragAdjustStart(startEvent: MotionEvent) {
        prevStep = 0
        listener.onAdjustStart()
    }

    override fun onDragAdjust(startEvent: MotionEvent, event: MotionEvent): Boolean {
        val step = ((event.y - startEvent.y) / stepSize).toInt()
        if (step == prevStep) return false
        prevStep = step
        if (listener.onAdjustStepChange(step)) {
            // TEXT_HANDLE_MOVE exists only from API 27 (O_MR1), hence the version check around the
            // haptic call.
            view.stopNestedScroll()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                view.performHapticFeedback(HapticFeedbackConstants.TEXT_HANDLE_MOVE)
            }
        }
        // True for every step change, even one the listener rejects, so the detector already
        // treats it as an adjustment.
        return true
    }

    override fun onDragAdjustEnd(startEvent: MotionEvent, event: MotionEvent): Boolean {
        val step = ((event.y - startEvent.y) / stepSize).toInt()
        // A cancelled drag reports step 0 instead of its final offset.
        return if (event.actionMasked == MotionEvent.ACTION_CANCEL) {
            listener.onAdjustEnd(0)
        } else {
            listener.onAdjustEnd(step)
        }
    }

    interface AdjustStepListener {
        fun onAdjustStart()
        fun onAdjustStepChange(step: Int): Boolean
        fun onAdjustEnd(step: Int): Boolean
    }
}
