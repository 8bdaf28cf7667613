package app.payloads;

import java.util.Map;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/** Delivers a map to a Function1 listener (kind 1: a private chat row). */
public final class MapDispatch extends Lambda implements Function1 {
    public final int kind;
    public final Map payload;

    public MapDispatch(int kind, Map payload) {
        super(1);
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public Object invoke(Object listener) {
        ((Function1) listener).invoke(payload);
        return Unit.INSTANCE;
    }
}
