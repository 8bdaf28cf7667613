/*
 * Entry id with a mutable submitted flag. equals, hashCode and toString all use both fields, so
 * the same entry compares and hashes differently once submitted changes.
 */
package app.live.capture;

public final class PendingEntry {
    public final String entryId;
    public boolean submitted;

    public PendingEntry(String entryId) {
        this.entryId = entryId;
        this.submitted = false;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PendingEntry)) return false;

        PendingEntry that = (PendingEntry) other;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.entryId, that.entryId)) return false;
        if (this.submitted != that.submitted) return false;
        return true;
    }

    public int hashCode() {
        int h = entryId.hashCode();
        h *= 31;
        // For example, id "a" that is not submitted gives 97*31 + 1237 = 4244.
        h += Boolean.hashCode(submitted);
        return h;
    }

    public String toString() {
        return "Entry(id=" + entryId + ", submitted=" + submitted + ')';
    }
}
