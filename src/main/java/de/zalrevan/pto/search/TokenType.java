/*
 * Describes a search token kind by a color, two int names and a creator that builds a SearchToken
 * from a String and an Integer; equality and hashing use all four.
 */
package de.zalrevan.pto.search;

import kotlin.jvm.functions.Function2;

public final class TokenType {
    public final int color;
    public final Function2<String, Integer, SearchToken> creator;
    public final int shortName;
    public final int longName;

    public TokenType(int color, Function2<String, Integer, SearchToken> creator, int shortName, int longName) {
        this.color = color;
        this.creator = creator;
        this.shortName = shortName;
        this.longName = longName;
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof TokenType) {
                TokenType type = (TokenType) o;
                // Ints are compared directly; the creator is compared by its own equals.
                if (color == type.color && creator.equals(type.creator) && shortName == type.shortName
                        && longName == type.longName) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Combines fields in declaration order with factor 31; for example, color 1, creator hash
        // 2, names 3 and 4 give ((1*31+2)*31+3)*31+4 = 31810.
        int result = Integer.hashCode(color) * 31;
        result = (creator.hashCode() + result) * 31;
        result = (Integer.hashCode(shortName) + result) * 31;
        return Integer.hashCode(longName) + result;
    }

    @Override
    public final String toString() {
        return "TokenType(color=" + color + ", creator=" + creator + ", shortName=" + shortName + ", longName="
                + longName + ")";
    }
}
