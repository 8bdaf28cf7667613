package app.keys;

/** Key of a {@link app.table.LookupTable} entry. */
public interface LookupKey {
}
