package app.bridge;

import app.account.AuthManager;
import app.codec.CoroutineResultUtil;
import app.logging.BridgeLogger;
import app.net.HttpClient;

import org.json.JSONObject;

/**
 * 私聊流式訊息連線。
 *
 * 連線結束或失敗後，若登入世代未變，推送 chat_event 的 disconnected 事件，不再重連。
 */
public final class PrivateChatStream extends T6.h_2 implements a7.p_2 {
    public final HttpClient callback;
    public final long generation;
    public final JSONObject params;
    public final BridgeHost bridge;
    public final String streamId;

    /**
     * Stores the login generation captured at creation; the finally block compares it with the
     * current loginGeneration to decide whether to report.
     */
    public PrivateChatStream(BridgeHost bridge, String streamId, JSONObject params, HttpClient callback, long generation, R6.d_2 continuation) {
        super(2, continuation);
        this.bridge = bridge;
        this.streamId = streamId;
        this.params = params;
        this.callback = callback;
        this.generation = generation;
    }

    @Override
    public final Object m(Object obj) {
        S6.a_2 suspended = S6.a_2.COROUTINE_SUSPENDED;
        // Resume value is checked before any request is made, so a failed resume never reaches
        // requestWithSession.
        CoroutineResultUtil.throwOnFailure(obj);
        try {
            try {
                SdkRuntime runtime = SdkRuntime.INSTANCE;
                AuthManager auth = SdkRuntime.requireAuth();
                String streamId = this.streamId;
                // When params lack after_message, the string "0" is passed as the resume point.
                String after = this.params.optString("after_message", "0");
                auth.requestWithSession(streamId, after, this.callback, new BridgeAction(this.bridge, this.streamId));
            } catch (Exception e) {
                BridgeLogger.log("BridgeDispatcher", "Private chat stream disconnected: " + e.getClass().getSimpleName(), null);
            }
            return N6.k.a;
        } finally {
            // Runs on both normal return and caught failure.
            long generation = this.generation;
            SdkRuntime runtime = SdkRuntime.INSTANCE;
            // The disconnected event is pushed only if no re-login happened since creation; a
            // stale stream stays silent.
            if (generation == SdkRuntime.requireAuth().loginGeneration) {
                SdkRuntime.emitState("chat_event", O6.w_2.c(new N6.d_2[]{new N6.d_2("streamId", this.streamId), new N6.d_2("type", "disconnected")}));
            }
        }
    }

    @Override
    public final Object d(Object obj, Object obj2) {
        PrivateChatStream stream = (PrivateChatStream) j((R6.d_2) obj2, (l7.y_2) obj);
        N6.k unit = N6.k.a;
        stream.m(unit);
        return unit;
    }

    @Override
    public final R6.d_2 j(R6.d_2 continuation, Object obj) {
        // Copies every field into a new instance bound to the given continuation.
        return new PrivateChatStream(this.bridge, this.streamId, this.params, this.callback, this.generation, continuation);
    }
}
