/*
 * Routes each navigation in the pay WebView through PayH5Activity.handleUrl. Its result tells the
 * WebView whether to skip loading the address itself.
 */
package app.live.capture;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zb.live.sdk.PayH5Activity;

public final class PayWebViewClient extends WebViewClient {
    public final PayH5Activity activity;

    public PayWebViewClient(PayH5Activity activity) {
        this.activity = activity;
    }

    @Override // android.webkit.WebViewClient
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri url;
        String str;
        // A missing request or URL becomes an empty string, so handleUrl always receives a
        // non-null value.
        if (request != null && (url = request.getUrl()) != null) {
            str = url.toString();
        } else {
            str = null;
        }
        return PayH5Activity.handleUrl(this.activity, str == null ? "" : str);
    }

    @Override // android.webkit.WebViewClient
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return PayH5Activity.handleUrl(this.activity, url == null ? "" : url);
    }
}
