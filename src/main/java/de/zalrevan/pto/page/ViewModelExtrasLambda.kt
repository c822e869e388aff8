/*
 * Supplies CreationExtras by calling the wrapped extrasProducer once on each invocation, whatever
 * classId it was built with.
 */
package de.zalrevan.pto.page

import androidx.lifecycle.viewmodel.CreationExtras

internal class ViewModelExtrasLambda(
    private val extrasProducer: () -> CreationExtras,
    private val ownerDelegate: Lazy<*>,
    private val classId: Int,
) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        return when (classId) {
            0 -> extrasProducer()
            1 -> extrasProducer()
            else -> extrasProducer()
        }
    }
}
