/*
 * A function that reads a string value from the captured JSONObject by key. All three kind
 * branches run the same optString call, so kind does not change the result.
 */
package app.chatroom;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.json.JSONObject;

public final class JsonStringLookup extends Lambda implements Function1 {

    public final int $kind;
    public final JSONObject json;

    public JsonStringLookup(int $kind, JSONObject json) {
        super(1);
        this.$kind = $kind;
        this.json = json;
    }

    @Override
    public Object invoke(Object __arg) {
        switch ($kind) {
        case 0:
            String it = (String) __arg;
        // A null key fails the Kotlin null check before the lookup, and a missing key yields
        // optString's default rather than an exception.
        Intrinsics.checkNotNullParameter(it, "it");
        return json.optString(it);
        case 1:
            String it2 = (String) __arg;
        Intrinsics.checkNotNullParameter(it2, "it");
        return json.optString(it2);
        default:
            String it3 = (String) __arg;
        Intrinsics.checkNotNullParameter(it3, "it");
        return json.optString(it3);
        }
    }
}
