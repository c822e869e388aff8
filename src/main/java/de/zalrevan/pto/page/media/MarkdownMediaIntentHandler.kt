package de.zalrevan.pto.page.media

import android.net.Uri

class MarkdownMediaIntentHandler {

    class Link(
        val title: String?,
        val uri: Uri?,
        val text: String,
    ) {
        /**
         * Every field takes part in equality, and null title or uri equals only null.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Link) return false
            if (title != other.title) return false
            if (uri != other.uri) return false
            if (text != other.text) return false
            return true
        }

        override fun hashCode(): Int {
            // Null fields hash as 0, which keeps hashCode consistent with equals.
            var result = title?.hashCode() ?: 0
            result = 31 * result + (uri?.hashCode() ?: 0)
            result = 31 * result + text.hashCode()
            return result
        }

        override fun toString(): String {
            return "Link(title=$title, uri=$uri, text=$text)"
        }

    }

}
