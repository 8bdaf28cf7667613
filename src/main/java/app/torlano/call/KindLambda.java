/*
 * One Lambda class stands in for four one-argument function values, and the kind switch picks the
 * behaviour. The four static instances, all created with arity 1, are the only instances made here
 * and are reused wherever they are passed.
 */
package app.torlano.call;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

// Shared function object: kinds 0 and 2 reject a session as not ready yet,
// kinds 1 and 3 ignore a JSON result.
public final class KindLambda extends Lambda implements Function1 {
    /**
     * Invoking this always throws an IllegalStateException whose message says the call page is not
     * ready yet.
     */
    public static final KindLambda sessionNotReady = new KindLambda(1, 0);
    /**
     * Accepts a JSON object and returns Unit without doing anything.
     */
    public static final KindLambda jsonIgnored = new KindLambda(1, 1);
    public static final KindLambda sessionNotReadyAlt = new KindLambda(1, 2);
    public static final KindLambda jsonIgnoredAlt = new KindLambda(1, 3);
    public final int kind;

    public KindLambda(int i, int i2) {
        super(i);
        this.kind = i2;
    }

    @Override
    public final Object invoke(Object obj) {
        // Any kind other than 0, 1 or 2 takes the JSON branch.
        switch (this.kind) {
            case 0:
                // A null argument fails this check with NullPointerException before the state
                // error is reached.
                Intrinsics.checkNotNullParameter((CallSession) obj, "it");
                throw new IllegalStateException("通话页面尚未就绪");
            case 1:
                Intrinsics.checkNotNullParameter((JSONObject) obj, "it");
                return Unit.INSTANCE;
            case 2:
                Intrinsics.checkNotNullParameter((CallSession) obj, "it");
                throw new IllegalStateException("通话页面尚未就绪");
            default:
                Intrinsics.checkNotNullParameter((JSONObject) obj, "it");
                return Unit.INSTANCE;
        }
    }
}
