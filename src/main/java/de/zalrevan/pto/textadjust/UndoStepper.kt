/*
 * Maps drag steps onto undo versions by writing an absolute version through a property reference,
 * so a repeated report of the same step does nothing new. InvertedStepper wraps any step listener
 * and negates every step it passes on.
 */
package de.zalrevan.pto.textadjust

import kotlin.reflect.KMutableProperty0

/**
 * Steps through the undo history while a button is dragged: step n goes to n versions after the
 * one at the start of the drag. [onStep] follows each accepted step.
 */
class UndoStepper(
    private val version: KMutableProperty0<Int>,
    private val onStep: () -> Unit,
) : LinearDragStepAdjustHandler.AdjustStepListener {

    private var startVersion = 0

    override fun onAdjustStart() {
        startVersion = version.get()
    }

    override fun onAdjustStepChange(step: Int): Boolean {
        val before = version.get()
        // The property may clamp or refuse the value, and an unchanged read-back counts as a
        // rejected step that skips onStep. Example: start 4 and step -2 set version 2.
        version.set(startVersion + step)
        if (version.get() == before) return false
        onStep()
        return true
    }

    override fun onAdjustEnd(step: Int): Boolean {
        onAdjustStepChange(step)
        return version.get() != startVersion
    }
}

/** Turns the steps of [listener] the other way round. */
class InvertedStepper(
    private val listener: LinearDragStepAdjustHandler.AdjustStepListener,
) : LinearDragStepAdjustHandler.AdjustStepListener {
    override fun onAdjustStart() = listener.onAdjustStart()

    override fun onAdjustStepChange(step: Int) = listener.onAdjustStepChange(-step)

    override fun onAdjustEnd(step: Int) = listener.onAdjustEnd(-step)
}
