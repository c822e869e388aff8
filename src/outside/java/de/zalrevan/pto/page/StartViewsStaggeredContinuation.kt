/*
 * Holds the resumed result and a label for a suspended startViewsStaggered call. invokeSuspend
 * stores the result, sets the label's sign bit, and re-enters that method with itself.
 */
package de.zalrevan.pto.page

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class StartViewsStaggeredContinuation(
    val fragment: EditPageFragment,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var result: Any? = null
    var label: Int = 0

    override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        label = label or Integer.MIN_VALUE
        return fragment.startViewsStaggered(this)
    }
}
