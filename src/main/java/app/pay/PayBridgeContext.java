package app.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import app.live.capture.PickerController;
import com.zb.live.sdk.PayH5Activity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * System capabilities the bridge reaches for: the app context, opening URLs, the pay H5 page
 * and the media picker that the active container registers.
 */
public final class PayBridgeContext {
    public final Context context;
    /** Supplies the context to start activities from (the current activity when there is one). */
    public final Function0<? extends Context> contextProvider;
    /** Set by the active container; null while none is registered. */
    public volatile PickerController picker;
    /** Opens a pay page in {@link PayH5Activity} (extra {@code extra_pay_url}). */
    public final Function1<String, Unit> openUrl;

    public PayBridgeContext(Context context, Function0<? extends Context> contextProvider) {
        this.context = context;
        this.contextProvider = contextProvider;
        this.openUrl = url -> {
            Context from = launchContext();
            Intent intent = new Intent(from, PayH5Activity.class).putExtra("extra_pay_url", url);
            if (!(from instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            from.startActivity(intent);
            return Unit.INSTANCE;
        };
    }

    private Context launchContext() {
        Context provided = contextProvider.invoke();
        return provided != null ? provided : context;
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
