package app.live.capture;

import android.webkit.WebView;

import functions.AccessGuard;

public final class WebViewVisualStateCallback extends WebView.VisualStateCallback {
    public final WebView $webView;
    public final AccessGuard $callback;

    public WebViewVisualStateCallback(WebView webView, AccessGuard accessGuard) {
        this.$webView = webView;
        this.$callback = accessGuard;
    }

    @Override // android.webkit.WebView.VisualStateCallback
    public final void onComplete(long j) {
        // Once the WebView has rendered its state, this still waits for layout and a drawn frame
        // before running the callback.
        WebViewReadyHelper.runWhenLaidOut(SecondaryWindowTransition.readyHelper, this.$webView, this.$callback);
    }
}
