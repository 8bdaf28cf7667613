package app.chatroom;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/** Actions the IM scopes run on a listener. */
public final class RecordingController {
    /** Asks the token owner (a Function0 listener) for fresh credentials. */
    public static final Function1<Object, Unit> TOKEN_REFRESH = listener -> {
        ((Function0<?>) listener).invoke();
        return Unit.INSTANCE;
    };

    private RecordingController() {
    }
}
