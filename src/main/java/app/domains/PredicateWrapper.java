package app.domains;

import java.util.Comparator;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.functions.Function1;

/** Kind 1: orders items by the key the selector gives (nulls first), like compareBy. */
public final class PredicateWrapper implements Comparator<Object> {
    public final int kind;
    public final Function1 selector;

    public PredicateWrapper(int kind, Function1 selector) {
        this.kind = kind;
        this.selector = selector;
    }

    @Override
    public int compare(Object a, Object b) {
        return ComparisonsKt.compareValues((Comparable) selector.invoke(a), (Comparable) selector.invoke(b));
    }
}
