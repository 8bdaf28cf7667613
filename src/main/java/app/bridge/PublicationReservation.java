/*
 * Immutable pair of a generation and a token, compared and hashed by both values. getVersion
 * exposes the token.
 */
package app.bridge;

/**
 * 發布預約：世代與權杖。
 */
public final class PublicationReservation {
    public final long generation;
    public final long token;

    public PublicationReservation(long generation, long token) {
        this.generation = generation;
        this.token = token;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PublicationReservation)) {
            return false;
        }
        PublicationReservation publicationReservation = (PublicationReservation) obj;
        // Both longs must match. Generation is checked first only as a shortcut.
        if (this.generation != publicationReservation.generation) {
            return false;
        }
        return this.token == publicationReservation.token;
    }

    @Override
    public final int hashCode() {
        // Equals 31·hash(generation) + hash(token). For example, generation 1 and token 2 give 31
        // + 2 = 33.
        return Long.hashCode(this.token) + (Long.hashCode(this.generation) * 31);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("PublicationReservation(generation=");
        sb.append(this.generation);
        sb.append(", token=");
        return util.Outlines.appendAndClose(sb, this.token, ')');
    }

    /** The owner version reserved under the lock (read by SdkRuntime as {@code version}). */
    public final long getVersion() {
        // Returns the token, not the generation.
        return this.token;
    }
}
