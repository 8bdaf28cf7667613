/*
 * Turns WebView's visual-state notification into the general frame wait. Once the WebView's
 * content is ready, it waits for a laid-out, drawn frame through the shared helper in
 * SnapshotOverlayController.frameHooks.
 */
package app.live.capture;

import android.webkit.WebView;

import kotlin.jvm.functions.Function0;

public final class WebViewVisualStateCallback extends WebView.VisualStateCallback {
    public final WebView $webView;
    public final Function0 $callback;

    public WebViewVisualStateCallback(WebView webView, Function0 accessGuard) {
        this.$webView = webView;
        this.$callback = accessGuard;
    }

    @Override // android.webkit.WebView.VisualStateCallback
    public final void onComplete(long j) {
        // The request id is not checked, so any completion starts the wait.
        WebViewReadyHelper.runWhenLaidOut(SnapshotOverlayController.frameHooks, this.$webView, this.$callback);
    }
}
