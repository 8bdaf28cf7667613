/*
 * WebView client for the call page. After each page load, it pushes the stored insets and the
 * current session state to the page through the bridge. It cancels navigation to any URL other
 * than the bundled call page. Both shouldOverrideUrlLoading overloads apply the same isCallPage
 * rule.
 */
package app.torlano.call;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zb.live.sdk.torlano.TorlanoCallActivity;
import com.zb.live.web.LiveBridge;

import kotlin.collections.MapsKt;
import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

public final class CallWebViewClient extends WebViewClient {

    public final TorlanoCallActivity activity;

    public CallWebViewClient(TorlanoCallActivity torlanoCallActivity) {
        this.activity = torlanoCallActivity;
    }

    @Override // android.webkit.WebViewClient
    public final void onPageFinished(WebView view, String url) {
        // bridge and session must be set before the first page finishes, or the late-init reads
        // throw.
        LiveBridge liveBridge = this.activity.bridge;
        CallSession callSession = null;
        if (liveBridge == null) {
            Intrinsics.throwUninitializedPropertyAccessException("bridge");
            liveBridge = null;
        }
        // Re-sends the stored insets so a newly loaded page gets them even if no insets change
        // follows.
        liveBridge.emitEvent("system_insets", this.activity.insets);
        LiveBridge liveBridge2 = this.activity.bridge;
        if (liveBridge2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("bridge");
            liveBridge2 = null;
        }
        CallSession callSession2 = this.activity.session;
        if (callSession2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("session");
        } else {
            callSession = callSession2;
        }
        // The page receives the state as a map whose single key state holds the session's JSON.
        liveBridge2.emitEvent("call_state", MapsKt.mapOf(new Pair("state", callSession.toJson())));
    }

    // Only the bundled call page may load inside the WebView.
    @Override // android.webkit.WebViewClient
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true cancels the load, so a null request also ends up cancelled.
        return !(request != null && isCallPage(request.getUrl()));
    }

    @Override // android.webkit.WebViewClient
    public boolean shouldOverrideUrlLoading(WebView webView, String str) {
        // Overload that takes a string URL, with the same rule; a null string is cancelled.
        return !(str != null && isCallPage(Uri.parse(str)));
    }

    private static boolean isCallPage(Uri uri) {
        if (uri == null || !"file".equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        String authority = uri.getAuthority();
        return (authority == null || authority.isEmpty()) && "/android_asset/live_h5/index.html".equals(uri.getPath());
    }
}
