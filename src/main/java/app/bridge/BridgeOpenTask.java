/*
 * Carries out one of two bridge requests, chosen by kind, and answers through the stored callback.
 * Kind 0 asks SdkRuntime to open customer service for url. Any other kind trims url and hands it
 * to the pay context's openUrl function. Both branches answer with code 0 when the work completes
 * and with 500 when it throws.
 */
package app.bridge;

import kotlin.text.StringsKt;
import android.util.Log;
import kotlin.jvm.internal.Intrinsics;
import app.pay.PayBridgeContext;
import app.logging.BridgeLogger;
import org.json.JSONObject;
import widget.BridgeCallback;

public final class BridgeOpenTask implements Runnable {
    public final int kind;
    public final BridgeHost owner;
    public final String url;
    public final BridgeCallback callback;

    /**
     * kind selects the branch in run. owner is only null-checked there, and callback receives the
     * single answer of either branch.
     */
    public BridgeOpenTask(BridgeHost bridgeDispatcher, String url, BridgeCallback bridgeCallback, int n) {
        this.kind = n;
        this.owner = bridgeDispatcher;
        this.url = url;
        this.callback = bridgeCallback;
    }

    @Override
    public final void run() {
        int n = this.kind;
        String url = this.url;
        BridgeHost bridgeDispatcher = this.owner;
        switch (n) {
            case 0: {
                Intrinsics.checkNotNullParameter(bridgeDispatcher, "this$0");
                try {
                    SdkRuntime.openCustomerService(url);
                    callback.respond(0, "success", null);
                }
                catch (Exception exception) {
                    // The failure answer carries a fixed message string and no data. The caught
                    // exception is not logged on this path.
                    callback.respond(500, "\u6682\u65f6\u65e0\u6cd5\u6253\u5f00\u5ba2\u670d\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5", null);
                }
                return;
            }
            default: {
                Intrinsics.checkNotNullParameter(bridgeDispatcher, "this$0");
                Intrinsics.checkNotNullParameter(url, "$url");
                try {
                    // requireSystem runs before the url is examined, so a failure to obtain the
                    // pay context falls into the catch and answers 500 even for a blank url.
                    PayBridgeContext payContext = SdkRuntime.requireSystem();
                    String trimmedUrl = StringsKt.trim(url).toString();
                    // A blank url, such as one holding only spaces, is just logged as a warning
                    // and no page is opened. The callback below still reports code 0.
                    if (StringsKt.isBlank(trimmedUrl)) {
                        Log.w("SystemCapability", "openPayH5 empty url");
                    } else {
                        Log.i("SystemCapability", "openPayH5 url=".concat(trimmedUrl));
                        payContext.openUrl.invoke(trimmedUrl);
                    }
                    // The data echoes the url as received, untrimmed, under the key url.
                    callback.respond(0, "success", new JSONObject().put("url", url));
                }
                catch (Throwable throwable) {
                    BridgeLogger.error("BridgeDispatcher", "pay_openH5 failed url=".concat(url), throwable);
                    Integer code = 500;
                    String message = throwable.getMessage();
                    // Uses the throwable's message when there is one, otherwise a fixed fallback
                    // text.
                    callback.respond(code, message == null ? "open pay failed" : message, null);
                }
                return;
            }
        }
    }
}
