package de.zalrevan.pto.util;

/**
 * Stores a set of numbers encoded in bits.
 */
public final class SmallNumberSet {
    public final long bits;

    public SmallNumberSet(long bits) {
        this.bits = bits;
    }

    /** Whether bit n is set; numbers outside 0..63 are never in the set. */
    public final boolean contains(int n) {
        return n >= 0 && n < 64 && (bits & (1L << n)) != 0;
    }

    @Override
    public final boolean equals(Object o) {
        // A null or non-SmallNumberSet argument returns false; otherwise only the raw bits decide
        // equality.
        if (o instanceof SmallNumberSet) {
            long bits = ((SmallNumberSet) o).bits;
            if (this.bits == bits) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return Long.hashCode(bits);
    }

    @Override
    public final String toString() {
        return "SmallNumberSet(bits=" + bits + ")";
    }
}
