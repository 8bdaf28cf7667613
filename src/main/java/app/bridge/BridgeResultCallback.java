/*
 * Turns a Boolean outcome into one callback response, with kind choosing the wording. Kind 0
 * reports a presentation result and includes accepted in the JSON data. Other kinds report a room
 * entry and send no data. In both cases true maps to code 0 with success, and false maps to -1
 * with a failure message.
 */
package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import org.json.JSONObject;
import widget.BridgeCallback;

public final class BridgeResultCallback extends Lambda implements Function1 {
    public final int kind;
    public final BridgeCallback callback;

    public BridgeResultCallback(BridgeCallback bridgeCallback, int n) {
        super(1);
        this.kind = n;
        this.callback = bridgeCallback;
    }

    @Override
    public final Object invoke(Object object) {
        try {
            switch (this.kind) {
                case 0: {
                    // The argument must be a Boolean. Anything else throws ClassCastException,
                    // which the outer catch rethrows unchanged.
                    boolean accepted = (Boolean) object;
                    Integer code = accepted ? 0 : -1;
                    String message = accepted ? "success" : "presentation_failed";
                    JSONObject jSONObject = new JSONObject().put("accepted", accepted);
                    this.callback.respond(code, message, jSONObject);
                    return Unit.INSTANCE;
                }
                default: {
                    boolean entered = (Boolean) object;
                    Integer code = entered ? 0 : -1;
                    String message = entered ? "success" : "room_entry_cancelled";
                    this.callback.respond(code, message, null);
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable thrown) {
            // Any throwable is rethrown as it is through sneakyThrow, including the checked
            // JSONException that JSONObject.put declares.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
