package app.bridge;

import com.zb.live.sdk.torlano.TorlanoCallActivity;
import widget.BridgeCallback;

/**
 * Answers the ready call with "ok". If a one-on-one call is already running, it is flagged to
 * finish first.
 */
public final class TorlanoReadyTask extends T6.h_2 implements a7.p_2 {
    public final BridgeCallback callback;

    public TorlanoReadyTask(BridgeCallback callback, R6.d_2 completion) {
        super(2, completion);
        this.callback = callback;
    }

    @Override
    public final Object d(Object scope, Object continuation) {
        // Builds a fresh task through j and runs m on it directly with Unit.
        TorlanoReadyTask task = (TorlanoReadyTask) j((R6.d_2) continuation, (l7.y_2) scope);
        N6.k unit = N6.k.a;
        task.m(unit);
        return unit;
    }

    @Override
    public final R6.d_2 j(R6.d_2 completion, Object value) {
        return new TorlanoReadyTask(callback, completion);
    }

    @Override
    public final Object m(Object result) {
        Y3.X4_2.b(result);
        // pendingFinish is set only while callStarted is true. The callback is answered in both
        // cases.
        if (TorlanoCallActivity.callStarted) {
            TorlanoCallActivity.pendingFinish = true;
        }
        callback.respond(0, "ok", null);
        return N6.k.a;
    }
}
