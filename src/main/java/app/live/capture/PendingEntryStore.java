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
        if (!kotlin.jvm.internal.Intrinsics.areEqual(entry.entryId, id)) return null;

        this.pending = null;
        return entry;
    }

    /**
     * The entry with this id is on screen again (the page reports the room visible): it counts as
     * submitted, so a later submit of it is refused. Another id changes nothing.
     */
    public final void present(String id) {
        PendingEntry entry = this.pending;
        if (entry != null && kotlin.jvm.internal.Intrinsics.areEqual(entry.entryId, id)) entry.submitted = true;
    }
}
