/*
 * Function that maps a Map.Entry with a String key and DomainPoolSeedKey value to the key joined
 * with two fixed colon-separated constants; the value is only cast, so it never changes the
 * output, and a value of another type throws ClassCastException.
 */
package app.domains;

import java.util.Map;

public final class EntryKeyFormatter extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public static final EntryKeyFormatter INSTANCE = new EntryKeyFormatter(1);

    @Override
    public final Object invoke(Object obj) {
        Map.Entry entry = (Map.Entry) obj;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(entry, "it");
        String key = (String) entry.getKey();
        ((DomainPoolSeedKey) entry.getValue()).getClass();
        ((DomainPoolSeedKey) entry.getValue()).getClass();
        return key + ":SSvT1QcVJsZzsQNATgLZ4sA9F1UPuq5VCMGnXDHw84g=:rt3D7oLkzQe2s0WZJbIHbiZOZ1Ni6tyX+o2joztZR+4=";
    }

    public EntryKeyFormatter(int arity) {
        super(arity);
    }
}
