package app.live.capture;

/** Holds one pending entry until it is taken by its id. */
public final class PendingEntryStore {
    public PendingEntry pending;

    /**
     * Returns null and keeps the entry when nothing is pending or the id differs. A match clears
     * the slot, so each entry can be taken only once.
     */
    public final PendingEntry take(String id) {
        PendingEntry entry = this.pending;
        if (entry == null) return null;
        if (!b7.h_2.a(entry.entryId, id)) return null;

        this.pending = null;
        return entry;
    }
}
