/*
 * Formats page dates as an ISO local date followed by a comma and a short day-of-week name.
 */
package de.zalrevan.pto.util

import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder

internal val PAGE_ISO_DATE_FORMATTER: DateTimeFormatter = DateTimeFormatterBuilder()
    .append(DateTimeFormatter.ISO_LOCAL_DATE)
    .appendPattern(", eee")
    .toFormatter()
