/*
 * Coroutine body that opens a private chat stream through the auth manager. It passes the stream
 * id, the resume point taken from "after_message", the given callback, and a BridgeAction bound to
 * this bridge and stream. Any Exception is logged by class name only and ends the stream. The
 * finally block emits a chat_event "disconnected" for the stream id only when the login generation
 * still matches the one captured at creation, so a stream from an earlier login ends silently.
 */
package app.bridge;

import app.account.AuthManager;
import kotlin.ResultKt;
import app.logging.BridgeLogger;
import version.VersionInfo;

import org.json.JSONObject;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/**
 * 私聊流式訊息連線。
 *
 * 連線結束或失敗後，若登入世代未變，推送 chat_event 的 disconnected 事件，不再重連。
 */
public final class PrivateChatStream extends SuspendLambda implements Function2<Object, Object, Object> {
    public final VersionInfo callback;
    public final long generation;
    public final JSONObject params;
    public final BridgeHost bridge;
    public final String streamId;

    public PrivateChatStream(BridgeHost bridge, String streamId, JSONObject params, VersionInfo callback, long generation, Continuation continuation) {
        super(2, continuation);
        this.bridge = bridge;
        this.streamId = streamId;
        this.params = params;
        this.callback = callback;
        this.generation = generation;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        // Rethrows if the coroutine was resumed with a failure result.
        ResultKt.throwOnFailure(obj);
        try {
            try {
                SdkRuntime runtime = SdkRuntime.INSTANCE;
                AuthManager auth = SdkRuntime.requireAuth();
                // With no "after_message" key, the stream starts from "0".
                String after = this.params.optString("after_message", "0");
                auth.requestWithSession(streamId, after, this.callback, new BridgeAction(this.bridge, this.streamId));
            } catch (Exception e) {
                // Only the exception's simple class name is logged, not its message.
                BridgeLogger.log("BridgeDispatcher", "Private chat stream disconnected: " + e.getClass().getSimpleName(), null);
            }
            return Unit.INSTANCE;
        } finally {
            SdkRuntime runtime = SdkRuntime.INSTANCE;
            // requireAuth is called again here, so the comparison uses the auth manager's
            // generation at the moment the stream ends.
            if (generation == SdkRuntime.requireAuth().loginGeneration) {
                SdkRuntime.emitState("chat_event", MapsKt.mapOf(new Pair[]{new Pair("streamId", this.streamId), new Pair("type", "disconnected")}));
            }
        }
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Each call builds a fresh copy through create and runs it at once. It returns Unit no
        // matter what the body produced.
        PrivateChatStream stream = (PrivateChatStream) create(obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        stream.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // Copies all five captured values, so each invocation works on its own state.
        return new PrivateChatStream(this.bridge, this.streamId, this.params, this.callback, this.generation, continuation);
    }
}
