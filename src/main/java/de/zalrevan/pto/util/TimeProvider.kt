/*
 * Supplies the current time through overridable methods. nowInstant and nowDateTime both go
 * through localDateTime, so overriding it changes all three, and SYSTEM uses the system clock.
 */
package de.zalrevan.pto.util

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

interface TimeProvider {

    fun localDateTime(): LocalDateTime = LocalDateTime.now()

    fun nowInstant(): Instant = localDateTime().atZone(ZoneId.systemDefault()).toInstant()

    val nowDateTime: LocalDateTime get() = localDateTime()

    companion object {
        val SYSTEM = object : TimeProvider {}
    }
}
