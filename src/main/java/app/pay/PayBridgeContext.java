package app.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import app.live.capture.PickerController;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * System capabilities the bridge reaches for: the app context, opening URLs, the pay H5 page
 * and the media picker that the active container registers.
 */
public final class PayBridgeContext {
    public final Context context;
    /** Opens a pay page (PayH5Activity with extra_pay_url); LiveSDK passes datastore.DispatchLambda kind 2. */
    public final Function1 openUrl;
    /** Set by the active container; null while none is registered. */
    public volatile PickerController picker;

    public PayBridgeContext(Context context, Function1 openUrl) {
        this.context = context;
        this.openUrl = openUrl;
    }

    /** The current SDK activity when there is one, else the application context. */
    private Context launchContext() {
        Activity activity = app.bridge.SdkRuntime.activityRef != null ? app.bridge.SdkRuntime.activityRef.get() : null;
        return activity != null ? activity : context;
    }

    /** Opens an external URL in the system's handler; false when it is blank or nothing opens it. */
    public boolean openUrl(String url) {
        if (url == null || url.trim().isEmpty()) return false;
        try {
            Context from = launchContext();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
            if (!(from instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            from.startActivity(intent);
            return true;
        } catch (RuntimeException e) {
            Log.w("SystemCapability", "openUrl failed", e);
            return false;
        }
    }

    /** Picks an image; the result goes to {@code onResult(path, error)}. */
    public void pickImage(Function2<? super String, ? super String, Unit> onResult) {
        PickerController current = picker;
        if (current == null) {
            onResult.invoke(null, "picker unavailable");
            return;
        }
        current.pick("image/*", onResult);
    }
}
