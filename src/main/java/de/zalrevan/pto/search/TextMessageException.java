/*
 * Checked exception that keeps a PatternSyntaxException as its cause and carries a text, an index,
 * a description and an int messageRes for reporting it.
 */
package de.zalrevan.pto.search;

import java.util.regex.PatternSyntaxException;

public final class TextMessageException extends Exception {
    public final String text;
    public final int index;
    public final String description;
    public final int messageRes;

    public TextMessageException(PatternSyntaxException e, String text, int index, String description, int messageRes) {
        super(e);
        this.text = text;
        this.index = index;
        this.description = description;
        this.messageRes = messageRes;
    }
}
