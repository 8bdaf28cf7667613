/*
 * Function1 that receives a completion callback and hands it, with the WebView, to the
 * controller's webHook, which SnapshotOverlayController binds to WebViewReadyHelper.afterWebFrame;
 * invoke does not read kind, so kinds 0 and 1 behave alike.
 */
package app.live.capture;

import android.webkit.WebView;

public final class WebViewReadyHandler extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public final SnapshotOverlayController controller;
    public final WebView webView;

    public WebViewReadyHandler(SnapshotOverlayController controller, WebView webView, int kind) {
        super(1);
        this.kind = kind;
        this.controller = controller;
        this.webView = webView;
    }

    @Override
    public Object invoke(Object p1) {
        kotlin.jvm.functions.Function0 p1Function = (kotlin.jvm.functions.Function0) p1;
        this.controller.webHook.invoke(this.webView, p1Function);
        return kotlin.Unit.INSTANCE;
    }
}
