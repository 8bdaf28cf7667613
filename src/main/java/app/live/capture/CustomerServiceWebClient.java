/*
 * Keeps the hosting activity's customer-service page state in step with its WebView. Each page
 * start records the URL that UrlNormalizer accepts, clears the failure flag, hides the error panel
 * and shows an empty progress bar, and each page finish hides the bar again. Navigation goes ahead
 * only when UrlNormalizer.normalize returns non-null; otherwise a toast is shown and the load is
 * cancelled. Main-frame network errors, and main-frame HTTP statuses of 400 and above, go to
 * CustomerServiceActivity.showError, while sub-frame failures are ignored.
 */
package app.live.capture;

import app.codec.UrlNormalizer;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.zb.live.sdk.CustomerServiceActivity;

/** Forwards WebViewClient lifecycle callbacks to the hosting activity. */
public final class CustomerServiceWebClient extends WebViewClient {

    public final CustomerServiceActivity activity;

    public CustomerServiceWebClient(CustomerServiceActivity activity) {
        this.activity = activity;
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // A null URL is passed as an empty string, and customerUrl keeps its old value when
        // normalize returns null.
        String normalized = UrlNormalizer.normalize(url == null ? "" : url);
        if (normalized != null) activity.customerUrl = normalized;
        activity.loadFailed = false;
        activity.errorPanel.setVisibility(View.GONE);
        activity.progressBar.setProgress(0);
        activity.progressBar.setVisibility(View.VISIBLE);
    }

    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        String normalized = UrlNormalizer.normalize(url == null ? "" : url);
        // Returning false lets the WebView load the URL itself; returning true cancels the load
        // after the toast.
        if (normalized != null) return false;
        Toast.makeText(activity, "暂不支持打开此链接", Toast.LENGTH_SHORT).show();
        return true;
    }

    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // A null request and any sub-frame load are never blocked, so only main-frame navigations
        // go through the normalizer check.
        if (request == null || !request.isForMainFrame()) return false;
        String url = request.getUrl().toString();
        if (UrlNormalizer.normalize(url) != null) return false;

        Toast.makeText(activity, "暂不支持打开此链接", Toast.LENGTH_SHORT).show();
        return true;
    }

    public final void onPageFinished(WebView view, String url) {
        activity.progressBar.setVisibility(View.GONE);
    }

    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request == null || !request.isForMainFrame()) return;
        CustomerServiceActivity.showError(activity, "网络连接异常，请检查网络后重试");
    }

    public final void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        if (request == null || !request.isForMainFrame()) return;
        // A missing response counts as status 0 and is ignored like any status below 400: for
        // example 404 shows the error, but 302 does not.
        int status = response == null ? 0 : response.getStatusCode();
        if (status < 400) return;

        CustomerServiceActivity.showError(activity, "客服页面暂时无法打开，请稍后重试");
    }
}
