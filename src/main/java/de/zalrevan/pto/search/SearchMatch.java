/*
 * Describes one match as a file offset, a text offset and a length, compared and hashed field by
 * field.
 */
package de.zalrevan.pto.search;

public final class SearchMatch {
    public final int fileOffset;
    public final int textOffset;
    public final int length;

    public SearchMatch(int fileOffset, int textOffset, int length) {
        this.fileOffset = fileOffset;
        this.textOffset = textOffset;
        this.length = length;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SearchMatch)) {
            return false;
        }
        SearchMatch match = (SearchMatch) o;
        // The first differing field returns false; all three must agree for true.
        if (fileOffset != match.fileOffset) {
            return false;
        }
        if (textOffset != match.textOffset) {
            return false;
        }
        return length == match.length;
    }

    @Override
    public final int hashCode() {
        // Example: offsets 10 and 4 with length 3 give (10*31+4)*31+3 = 9737, since
        // Integer.hashCode returns the value itself.
        int result = Integer.hashCode(fileOffset) * 31;
        result = (Integer.hashCode(textOffset) + result) * 31;
        return Integer.hashCode(length) + result;
    }

    @Override
    public final String toString() {
        return "SearchMatch(fileOffset=" + fileOffset + ", textOffset=" + textOffset + ", length=" + length + ")";
    }
}
