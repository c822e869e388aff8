/*
 * Identifies a scheduled alarm solely by its int request code, which alone decides equality,
 * hashing and the string form.
 */
package de.zalrevan.pto.reminder;

/** A handle for an alarm that was scheduled. */
public final class WakeupScheduler$AlarmHandle {
    public final int requestCode;

    public WakeupScheduler$AlarmHandle(int requestCode) {
        this.requestCode = requestCode;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WakeupScheduler$AlarmHandle)) {
            return false;
        }
        WakeupScheduler$AlarmHandle handle = (WakeupScheduler$AlarmHandle) o;
        return requestCode == handle.requestCode;
    }

    @Override
    public final int hashCode() {
        // Integer.hashCode returns its argument, so a handle with request code 42 hashes to 42 and
        // equal codes give equal hashes.
        return Integer.hashCode(requestCode);
    }

    @Override
    public final String toString() {
        return "AlarmHandle(requestCode=" + requestCode + ")";
    }
}
