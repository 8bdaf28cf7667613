/*
 * Kotlin function reference that routes its two arguments by kind. Kind 0 delegates to
 * WebViewReadyHelper, and kind 1 waits for a WebView to be laid out and show its visual state. Any
 * other kind forwards an event name and a map to a CallSession. invoke casts the receiver given to
 * the super constructor, so that receiver must match the kind.
 */
package app.live.capture;

import android.view.View;
import android.webkit.WebView;

import app.torlano.call.CallSession;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.Unit;
import kotlin.jvm.internal.FunctionReferenceImpl;

import java.util.Map;
import java.util.WeakHashMap;

public final class PayBridgeFunction extends FunctionReferenceImpl implements Function2 {
    public final int kind;

    public PayBridgeFunction(int i, Object obj, Class cls, String str, String str2, int i2, int i3, int i4) {
        super(i, obj, cls, str, str2, i2);
        this.kind = i4;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object p0, Object p1) {
        switch (this.kind) {
            case 0:
                WebViewReadyHelper.runWhenLaidOut((WebViewReadyHelper) this.receiver, (View) p0, (Function0) p1);
                return Unit.INSTANCE;
            case 1: {
                WebView webView = (WebView) p0;
                Function0 callback = (Function0) p1;
                // A WebView that is laid out with no pending layout can be asked for its visual
                // state at once. Otherwise the wait starts from its next layout change.
                if (webView.isLaidOut() && !webView.isLayoutRequested()) {
                    webView.postVisualStateCallback(0L, new WebViewVisualStateCallback(webView, callback));
                } else {
                    webView.addOnLayoutChangeListener(new OnLayoutChangeOnce(webView, callback, 0));
                }
                return Unit.INSTANCE;
            }
            default:
                ((CallSession) this.receiver).dispatch((String) p0, (Map) p1);
                return Unit.INSTANCE;
        }
    }

    /** The RTC trace form of invoke (kind 2): an event name and its fields. */
    public final void send(String name, Object payload) {
        invoke(name, payload);
    }

    /** The same call under the name the RTC event actions use. */
    public final void emit(String name, Map payload) {
        invoke(name, payload);
    }
}
