package app.torlano.call;

import app.dispatch2.DispatchTask;
import functions.ActionHandler;
import runtime.Intrinsics;
import runtime.LambdaBase;

import com.zb.live.sdk.torlano.TorlanoCallActivity;

import org.json.JSONObject;

import text.StringUtils;

// Takes bridge actions beginning with "call_" and runs them on the main thread;
// returns false for all other actions.
public final class CallActionHandler extends LambdaBase implements ActionHandler {

    public final TorlanoCallActivity activity;

    public CallActionHandler(TorlanoCallActivity torlanoCallActivity) {
        super(3);
        this.activity = torlanoCallActivity;
    }

    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        String str = (String) obj;
        JSONObject jSONObject = (JSONObject) obj2;
        ActionHandler actionHandler = (ActionHandler) obj3;
        Intrinsics.checkNotNullParameter(str, "action");
        Intrinsics.checkNotNullParameter(jSONObject, "params");
        Intrinsics.checkNotNullParameter(actionHandler, "callback");
        if (!StringUtils.containsText(str, "call_", false)) {
            return false;
        }
        // Returns true at once, and the action itself runs later on the main thread through the
        // posted task.
        this.activity.mainHandler.post(new DispatchTask(str, this.activity, jSONObject, actionHandler, 4));
        return true;
    }
}
