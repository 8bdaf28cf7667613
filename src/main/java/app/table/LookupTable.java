package app.table;

import app.keys.LookupKey;

/** Maps keys to numbers (timestamps) for the threshold check of DeferredAction's default kind. */
public interface LookupTable {
    Number lookup(LookupKey key);
}
