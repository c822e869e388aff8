/*
 * Describes a wakeup by its due instant, a window kept as the raw long of a kotlin Duration, and
 * exact and wakeDevice flags; all four drive equality, hashing and toString.
 */
package de.zalrevan.pto.reminder;

import java.time.Instant;

import kotlin.time.Duration;

public final class WakeupScheduler$Wakeup {
    /** The due time of this wakeup. */
    public final Instant instant;
    /** Raw value of a kotlin {@link Duration}. */
    public final long window;
    public final boolean exact;
    public final boolean wakeDevice;

    public WakeupScheduler$Wakeup(Instant instant, long window, boolean exact, boolean wakeDevice) {
        this.instant = instant;
        this.window = window;
        this.exact = exact;
        this.wakeDevice = wakeDevice;
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof WakeupScheduler$Wakeup) {
                WakeupScheduler$Wakeup wakeup = (WakeupScheduler$Wakeup) o;
                // The window goes through Duration.equals_impl0 on the raw longs, while the
                // instant uses Instant.equals.
                if (instant.equals(wakeup.instant) && Duration.equals_impl0(window, wakeup.window)
                        && exact == wakeup.exact && wakeDevice == wakeup.wakeDevice) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int result = instant.hashCode() * 31;
        result = (Long.hashCode(window) + result) * 31;
        // Boolean.hashCode gives 1231 for true and 1237 for false, so each flag adds one of these.
        result = (Boolean.hashCode(exact) + result) * 31;
        return Boolean.hashCode(wakeDevice) + result;
    }

    @Override
    public final String toString() {
        // Formats the raw window as a Duration so the string shows a duration rather than the bare
        // long.
        String s = Duration.toString_impl(window);
        return "Wakeup(instant=" + instant + ", window=" + s + ", exact=" + exact + ", wakeDevice=" + wakeDevice + ")";
    }
}
