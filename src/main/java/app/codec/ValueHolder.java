package app.codec;

/**
 * Holds the three values copied from a {@link HandlerRegistry}.
 */
public final class ValueHolder {
    public final PrimaryEntry primary;
    public final Integer code;
    public final EntryPayload payload;

    /**
     * Each cast fails with ClassCastException on a wrong type; nulls pass through unchanged.
     */
    public ValueHolder(HandlerRegistry from) {
        this.primary = (PrimaryEntry) from.handlers;
        this.code = (Integer) from.pending;
        this.payload = (EntryPayload) from.context;
    }
}
