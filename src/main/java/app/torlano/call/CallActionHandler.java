/*
 * Bridge action handler that takes the action name, its JSON params and a three-argument callback.
 * Names with the call_ prefix are claimed: the work is posted to the activity's main handler as a
 * DispatchTask of kind 4, and true is returned at once, before that task runs. Any other name
 * returns false without touching params or callback.
 */
package app.torlano.call;

import app.dispatch2.DispatchTask;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import com.zb.live.sdk.torlano.TorlanoCallActivity;

import org.json.JSONObject;

import kotlin.text.StringsKt;

// Takes bridge actions beginning with "call_" and runs them on the main thread;
// returns false for all other actions.
public final class CallActionHandler extends Lambda implements Function3 {

    public final TorlanoCallActivity activity;

    public CallActionHandler(TorlanoCallActivity torlanoCallActivity) {
        super(3);
        this.activity = torlanoCallActivity;
    }

    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        String str = (String) obj;
        JSONObject jSONObject = (JSONObject) obj2;
        Function3 actionHandler = (Function3) obj3;
        Intrinsics.checkNotNullParameter(str, "action");
        Intrinsics.checkNotNullParameter(jSONObject, "params");
        Intrinsics.checkNotNullParameter(actionHandler, "callback");
        // The prefix match is case-sensitive (ignoreCase false), so call_end is claimed but
        // CALL_END is not.
        if (!StringsKt.startsWith(str, "call_", false)) {
            return false;
        }
        this.activity.mainHandler.post(new DispatchTask(str, this.activity, jSONObject, actionHandler, 4));
        return true;
    }
}
