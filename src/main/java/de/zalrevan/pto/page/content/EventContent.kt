/*
 * Parcelable value holding an event's time of day, reminder strings and title.
 */
package de.zalrevan.pto.page.content

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import java.time.LocalTime

@Parcelize
data class EventContent(
    val time: LocalTime,
    val reminders: List<String>,
    val title: String,
) : Parcelable
