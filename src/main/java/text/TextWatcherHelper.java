package text;

/**
 * A shrinker-merged holder of two values picked by {@code kind}: kind 19 is the domain pool's
 * host policy (product code and snapshot verification keys), kind 25 the H5 package store's
 * helper (context and storage backend). Callers only build and keep it.
 */
public final class TextWatcherHelper {
    public final int kind;
    public final Object first;
    public final Object second;
    public final boolean flag;

    public TextWatcherHelper(int kind, Object first, Object second, boolean flag) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.flag = flag;
    }
}
