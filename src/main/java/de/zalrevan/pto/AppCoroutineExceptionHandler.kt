/*
 * Catches any exception that reaches a coroutine context holding this element and hands it to the
 * application's logger as a critical exception.
 */
package de.zalrevan.pto

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

class AppCoroutineExceptionHandler(
    private val application: PtoApplication,
) : AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        application.logger.logCriticalException(exception, "exception in applicationScope")
    }
}
