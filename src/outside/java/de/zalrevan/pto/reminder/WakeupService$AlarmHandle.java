/*
 * Wraps an int request code as a value. Two handles are equal, and hash alike, exactly when their
 * request codes match, and toString prints the short name AlarmHandle.
 */
package de.zalrevan.pto.reminder;

public final class WakeupService$AlarmHandle {
    public final int requestCode;

    public WakeupService$AlarmHandle(int requestCode) {
        this.requestCode = requestCode;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WakeupService$AlarmHandle)) {
            return false;
        }
        WakeupService$AlarmHandle other = (WakeupService$AlarmHandle) o;
        return requestCode == other.requestCode;
    }

    @Override
    public final int hashCode() {
        // Integer.hashCode returns the code itself, so a handle with code 7 hashes to 7.
        return Integer.hashCode(requestCode);
    }

    @Override
    public final String toString() {
        return "AlarmHandle(requestCode=" + requestCode + ")";
    }
}
