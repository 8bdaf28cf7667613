/*
 * Coroutine body for one room API call. It checks that the requester's account is still current,
 * then posts the params to /room/api/v1/ plus endpoint through the requester's session with the
 * token and listener. It checks the account again and then validates the reply. Success needs code
 * 0, an _httpStatus from 200 to 299 (200 when absent) and a data object, which is returned. Any
 * other reply throws ScannerApiException with the reply's code and message, and every throwable
 * leaves through sneakyThrow unchanged.
 */
package app.torlano.call;

import kotlin.ResultKt;
import app.account.AuthManager;

import org.json.JSONObject;

import app.scanner.ScannerApiException;
import app.scanner.RequestListener;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;
import kotlin.coroutines.jvm.internal.SuspendLambda;

// Sends one room API request for the call and returns its "data" object; fails
// when the account changed meanwhile or the server reports an error.
public final class RoomRequest extends SuspendLambda implements Function2<Object, Object, Object> {

    public final ApiRequester client;

    public final JSONObject params;

    public final RequestListener callback;

    public final String token;

    public final String endpoint;

    public RoomRequest(ApiRequester apiRequester, String str, String str2, JSONObject jSONObject, RequestListener requestListener, Continuation continuation) {
        super(2, continuation);
        this.client = apiRequester;
        this.token = str;
        this.endpoint = str2;
        this.params = jSONObject;
        this.callback = requestListener;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // Each coroutine start gets a fresh instance with the same captured arguments.
        ApiRequester apiRequester = this.client;
        String str = this.token;
        String str2 = this.endpoint;
        JSONObject jSONObject = this.params;
        RequestListener requestListener = this.callback;
        return new RoomRequest(apiRequester, str, str2, jSONObject, requestListener, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        CoroutineScope coroutineScope = (CoroutineScope) obj;
        // Runs the new copy directly, with Unit as the resumed value.
        return ((RoomRequest) create(coroutineScope, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        try {
            CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
            // Rethrows if the value passed in is a failure result; the body has no suspension
            // point after this.
            ResultKt.throwOnFailure(obj);
            ApiRequester apiRequester = this.client;
            // Checked both before and after the synchronous request, so a reply that arrives after
            // an account switch is dropped with the account-changed error.
            if (!apiRequester.isCurrent()) {
                throw new IllegalStateException("登录账号已变更，通话已结束");
            }
            // For example, the endpoint join gives the path /room/api/v1/join.
            JSONObject requestWithDefaults = apiRequester.session.request(this.token, "/room/api/v1/" + this.endpoint, null, this.params, null, this.callback);
            if (!apiRequester.isCurrent()) {
                throw new IllegalStateException("登录账号已变更，通话已结束");
            }
            // code must equal Integer 0 exactly. A missing code, or a 0 stored as a long or a
            // string, fails areEqual and takes the error path.
            if (Intrinsics.areEqual(requestWithDefaults.opt("code"), Integer.valueOf(0))) {
                int optInt = requestWithDefaults.optInt("_httpStatus", 200);
                // For example, _httpStatus 204 passes, while 302 or 500 falls through to the
                // error.
                if (200 <= optInt && optInt < 300) {
                    JSONObject optJSONObject = requestWithDefaults.optJSONObject("data");
                    if (optJSONObject != null) {
                        return optJSONObject;
                    }
                    throw new IllegalStateException("通话响应为空");
                }
            }
            // Falls back to code -1 and a generic call-request-failed message when these are
            // absent. A reply with code 1003 becomes ScannerApiException(1003, 0, message).
            int optInt2 = requestWithDefaults.optInt("code", -1);
            String optString = requestWithDefaults.optString("message", "通话请求失败");
            Intrinsics.checkNotNullExpressionValue(optString, "optString(...)");
            throw new ScannerApiException(optInt2, 0, optString);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast to T is erased, so the original throwable, checked or not, is thrown as it is;
        // no RuntimeException is ever returned.
        throw (T) throwable;
    }
}
