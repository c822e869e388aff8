/*
 * Holds a date, a text and the list of matches found for them; equality, hashing and toString use
 * all three fields.
 */
package de.zalrevan.pto.search;

import java.time.LocalDate;
import java.util.ArrayList;

public final class FileSearchResult {
    public final LocalDate date;
    public final String text;
    public final ArrayList<SearchMatch> matches;

    public FileSearchResult(LocalDate date, String text, ArrayList<SearchMatch> matches) {
        this.date = date;
        this.text = text;
        // The list is kept by reference, so later changes to it change equals and hashCode.
        this.matches = matches;
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof FileSearchResult) {
                FileSearchResult result = (FileSearchResult) o;
                if (date.equals(result.date) && text.equals(result.text) && matches.equals(result.matches)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds hashes with factor 31: date 1, text 2, matches 3 give (1*31+2)*31+3 = 1026.
        int result = date.hashCode() * 31;
        result = (text.hashCode() + result) * 31;
        return matches.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "FileSearchResult(date=" + date + ", text=" + text + ", matches=" + matches + ")";
    }
}
