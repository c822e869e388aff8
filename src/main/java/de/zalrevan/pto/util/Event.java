package de.zalrevan.pto.util;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Represents a one-time event carrying a value.
 */
public final class Event<T> {
    /** A handled event with no value ({@code null}). */
    public static final Event<?> HANDLED = new Event<>();
    /**
     * value stays mutable while handled is final; handled starts false here and true for HANDLED.
     */
    public T value;
    public final AtomicBoolean handled;

    public Event(T value) {
        this.value = value;
        handled = new AtomicBoolean(false);
    }

    @Override
    public final String toString() {
        // Once handled, toString shows no value.
        if (handled.get()) {
            return "Event.handled()";
        }
        return "Event(" + value + ")";
    }

    /** Creates an event that is already handled. */
    public Event() {
        value = null;
        handled = new AtomicBoolean(true);
    }
}
