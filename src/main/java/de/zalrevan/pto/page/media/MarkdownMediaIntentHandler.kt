/*
 * Turns a share Intent into Link items that carry Markdown text, and formats a title and URI as a
 * Markdown link. linksOf adds the plain-text extra first, then one link for each stream URI and
 * for the data URI. Each of those links is built by makeLink, which uses formatLink. Links compare
 * by all three fields.
 */
package de.zalrevan.pto.page.media

import android.content.Intent
import android.net.Uri
import androidx.core.content.IntentCompat

class MarkdownMediaIntentHandler {

    /**
     * For the shared plain text, title and uri are null. For media, uri is set, title is the
     * subject if any, and text holds the Markdown link.
     */
    class Link(
        val title: String?,
        val uri: Uri?,
        val text: String,
    ) {
        /**
         * Equal only when title, uri and text all match, consistent with hashCode.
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
            var result = title?.hashCode() ?: 0
            result = 31 * result + (uri?.hashCode() ?: 0)
            result = 31 * result + text.hashCode()
            return result
        }

        override fun toString(): String {
            return "Link(title=$title, uri=$uri, text=$text)"
        }

    }

    companion object {
        /** What an intent shared with the app brings: its text, and a link for each item it sends. */
        fun linksOf(intent: Intent): List<Link> = buildList {
            // Plain text comes first, as a Link with no title or uri.
            intent.getStringExtra(Intent.EXTRA_TEXT)?.let { add(Link(null, null, it)) }
            val title = intent.getStringExtra(Intent.EXTRA_SUBJECT)
            // Both a single stream and a stream list are read, and the subject serves as title for
            // every link.
            IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
                ?.let { add(makeLink(it, title)) }
            IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
                ?.forEach { add(makeLink(it, title)) }
            intent.data?.let { add(makeLink(it, title)) }
        }

        fun makeLink(imageUri: Uri, title: String? = null): MarkdownMediaIntentHandler.Link {
            // A null title becomes empty, which makes formatLink produce the "<uri>" form.
            val markdown = formatLink(title.orEmpty(), imageUri.toString())
            return MarkdownMediaIntentHandler.Link(title, imageUri, markdown)
        }

        fun formatLink(title: String, uri: String): String {
            // Spaces, parentheses and angle brackets are percent-encoded so they cannot close the
            // Markdown or bracket link early. For example, "a b(1)" becomes "a%20b%281%29".
            val escapedUri = uri
                .replace(" ", "%20")
                .replace("(", "%28")
                .replace(")", "%29")
                .replace("<", "%3c")
                .replace(">", "%3e")
            return when {
                uri.isBlank() -> title
                title.isBlank() -> "<$escapedUri>"
                else -> "[" + title.replace("\n", " ") + "](" + escapedUri + ")"
            }
        }
    }
}
