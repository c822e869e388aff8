/*
 * A checked exception that carries only a message, so callers must catch or declare it.
 */
package de.zalrevan.pto.files;

public final class FileDeletedException extends Exception {
    public FileDeletedException(String message) {
        super(message);
    }
}
