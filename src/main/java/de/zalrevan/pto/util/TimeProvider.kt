package de.zalrevan.pto.util

import java.time.LocalDateTime

/**
 * The default reads the system clock. Implementations can override it to supply a controlled time.
 */
interface TimeProvider {

    fun localDateTime(): LocalDateTime = LocalDateTime.now()

    companion object {
        // Uses the default system clock.
        val SYSTEM = object : TimeProvider {}
    }
}
