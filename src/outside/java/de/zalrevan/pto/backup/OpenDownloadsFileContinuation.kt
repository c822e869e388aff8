/*
 * Resumes a suspended openDownloadsFile call by keeping the resumed result and marked label, then
 * calling openDownloadsFile again with itself as the continuation.
 */
package de.zalrevan.pto.backup

import kotlin.coroutines.jvm.internal.ContinuationImpl

class OpenDownloadsFileContinuation(
    val controller: DownloadsFileSaver,
    completion: ContinuationImpl,
) : ContinuationImpl(completion) {
    var label: Int = 0

    var result: Any? = null

    public override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        // sign bit marks this continuation as being resumed
        this.label = label or Int.MIN_VALUE
        return controller.openDownloadsFile(null, this)
    }
}
