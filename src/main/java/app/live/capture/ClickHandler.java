/*
 * Click listener that either runs a stored function, reloads the customer-service page after an
 * error, or closes the pay page. The type of the target depends on the mode. The casts in onClick
 * rely on the constructor having been given the matching object.
 */
package app.live.capture;

import android.view.View;
import android.webkit.WebView;

import com.zb.live.sdk.CustomerServiceActivity;
import com.zb.live.sdk.PayH5Activity;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ClickHandler implements View.OnClickListener {
    public final int $mode;
    public final Object $target;

    public ClickHandler(int i, Object obj) {
        this.$mode = i;
        this.$target = obj;
    }

    /**
     * Shorthand for mode 0. The guard must be a Kotlin Lambda, or the cast throws
     * ClassCastException.
     */
    public ClickHandler(Function0 accessGuard) {
        this.$mode = 0;
        this.$target = (Lambda) accessGuard;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.$mode) {
            case 0: {
                Lambda lambda = (Lambda) this.$target;
                int flags = CustomerServiceActivity.flags;
                ((Function0) lambda).invoke();
                return;
            }
            case 1: {
                // Hides the error panel and loads the page again.
                CustomerServiceActivity activity = (CustomerServiceActivity) this.$target;
                int flags = CustomerServiceActivity.flags;
                View errorPanel = activity.errorPanel;
                // A null panel means the view was never bound. The Kotlin helper then throws an
                // exception naming the property, so the following throw null is never reached.
                if (errorPanel == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("errorPanel");
                    throw null;
                }
                errorPanel.setVisibility(View.GONE);
                WebView webView = activity.webView;
                // With no WebView, the panel is still hidden but nothing is reloaded.
                if (webView != null) {
                    webView.loadUrl(activity.customerUrl);
                }
                return;
            }
            case 2: {
                PayH5Activity activity = (PayH5Activity) this.$target;
                int flags = PayH5Activity.flags;
                activity.finish();
                return;
            }
            default:
                ((Function0) this.$target).invoke();
                return;
        }
    }
}
