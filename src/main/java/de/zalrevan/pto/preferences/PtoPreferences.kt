package de.zalrevan.pto.preferences

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

/**
 * Immutable settings snapshot; as a data class, equality covers every field, so changing any
 * setting gives an unequal instance, and copy() derives altered ones.
 */
data class PtoPreferences(
    val isIndexPageEnabled: Boolean,
    val isTemplateEnabled: Boolean,
    val isAutostartQuickNotes: Boolean,
    val isQuickNotesExpansionEnabled: Boolean,
    val isTextClassifierEnabled: Boolean,
    val isSupportEmojiEnabled: Boolean,
    val isSuggestionsEnabled: Boolean,
    val editorFontSize: Int,
    val isAutoShowKeyboard: Boolean,
    val isIsoDateFormatEnabled: Boolean,
    val indexPageDate: LocalDate,
    val templatePageDate: LocalDate,
    val customNotificationTitle: String?,
    val useInvisibleNotificationIcon: Boolean,
    val darkmode: String,
    val newpageTime: LocalTime,
    val isEventRemindersEnabled: Boolean,
    val isLogfileEnabled: Boolean,
    val logfileDate: LocalDate,
    val keepAndroidOpenHideBanner: Boolean,
) {
    /**
     * The new-page time is a timer that runs from the start of the day: midnight plus the timer
     * gives the new-page time itself, and a day started at [time] gets its new page that long after
     * it. With the timer at 4:30, 5:03 gives 9:33 and 23:11 gives 3:41.
     */
    fun getNextNewpageTime(time: LocalTime): LocalTime =
        time.plusHours(newpageTime.hour.toLong()).plusMinutes(newpageTime.minute.toLong())

    fun getTodayDate(): LocalDate {
        return getTodayDate(LocalDateTime.now())
    }

    fun getTodayDate(now: LocalDateTime): LocalDate {
        // Times before newpageTime still belong to the previous day. With newpageTime 04:00,
        // 02:30 counts as the day before.
        return if (now.toLocalTime() < newpageTime) {
            now.minusDays(1).toLocalDate()
        } else {
            now.toLocalDate()
        }
    }
}
