/*
 * Models kinds of change as a closed set of final nested subclasses of an abstract base. Initial
 * and ModTime carry a lastModified long, while Delete, Create and Write hold no state and each
 * offer a shared INSTANCE. Each subclass compares by its own class plus any field, so an Initial
 * never equals a ModTime even with the same timestamp. In every class, hashCode agrees with
 * equals.
 */
package de.zalrevan.pto.files;

public abstract class ChangeType {

    public static final class Initial extends ChangeType {
        public final long lastModified;

        public Initial(long lastModified) {
            this.lastModified = lastModified;
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // The instanceof check on a final class lets only Initial values match, so ModTime(5)
            // is rejected even though it hashes the same as Initial(5).
            if (!(o instanceof Initial)) {
                return false;
            }
            Initial other = (Initial) o;
            return lastModified == other.lastModified;
        }

        @Override
        public final int hashCode() {
            // Long.hashCode XORs the high and low 32 bits together, so a lastModified of 5 hashes
            // to 5.
            return Long.hashCode(lastModified);
        }

        @Override
        public final String toString() {
            return "Initial(lastModified=" + lastModified + ")";
        }
    }

    public static final class Delete extends ChangeType {
        /**
         * This shared instance is a convenience only: the class keeps its implicit public
         * constructor, so equality rests on equals rather than identity.
         */
        public static final Delete INSTANCE = new Delete();

        @Override
        public final boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Delete)) {
                return false;
            }
            // Any two Delete objects are equal because the class has no fields.
            return true;
        }

        @Override
        public final int hashCode() {
            // A fixed constant gives every Delete the same hash, as equals requires.
            return -2077256552;
        }

        @Override
        public final String toString() {
            return "Delete";
        }
    }

    public static final class Create extends ChangeType {
        public static final Create INSTANCE = new Create();

        @Override
        public final boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Create)) {
                return false;
            }
            return true;
        }

        @Override
        public final int hashCode() {
            return -2094092311;
        }

        @Override
        public final String toString() {
            return "Create";
        }
    }

    public static final class Write extends ChangeType {
        public static final Write INSTANCE = new Write();

        @Override
        public final boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Write)) {
                return false;
            }
            return true;
        }

        @Override
        public final int hashCode() {
            return 89470802;
        }

        @Override
        public final String toString() {
            return "Write";
        }
    }

    public static final class ModTime extends ChangeType {
        public final long lastModified;

        public ModTime(long lastModified) {
            this.lastModified = lastModified;
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // As in Initial, a match needs the exact class, so a ModTime never equals an Initial.
            if (!(o instanceof ModTime)) {
                return false;
            }
            ModTime other = (ModTime) o;
            return lastModified == other.lastModified;
        }

        @Override
        public final int hashCode() {
            return Long.hashCode(lastModified);
        }

        @Override
        public final String toString() {
            return "ModTime(lastModified=" + lastModified + ")";
        }
    }

}
