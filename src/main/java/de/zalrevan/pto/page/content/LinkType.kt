package de.zalrevan.pto.page.content

import java.util.regex.Pattern

/** A text that opens something: a date page or a link. */
sealed interface LinkType

/**
 * A line that places the cursor when a page opens: ">" at the end, "<" at the start, "#n" at
 * offset n. Group 1 is the marker, group 2 the number.
 */
val POSN_PATTERN: Pattern = Pattern.compile("""^([<>]|#(?=\d))(\d*)$""", Pattern.MULTILINE)
