package app.live.capture;

import android.webkit.WebView;

public final class WebViewReadyHandler extends b7.i_2 implements a7.l_2 {
    public final int kind;
    public final SnapshotOverlayController controller;
    public final WebView webView;

    public WebViewReadyHandler(SnapshotOverlayController controller, WebView webView, int kind) {
        super(1);
        this.kind = kind;
        this.controller = controller;
        this.webView = webView;
    }

    /**
     * Passes the completion callback with this WebView, not the frame, to webHook, which is bound
     * to afterWebFrame.
     */
    @Override
    public Object invoke(Object p1) {
        a7.a_2 p1Function = (a7.a_2) p1;
        this.controller.webHook.d(this.webView, p1Function);
        return N6.k.a;
    }
}
