/*
 * Runs one of three back-navigation actions for a CustomerServiceActivity as a no-argument Kotlin
 * function. The mode passed at construction picks the action, and the return type differs by mode.
 */
package app.live.capture;

import android.webkit.WebView;

import com.zb.live.sdk.CustomerServiceActivity;

import kotlin.jvm.functions.Function0;
import kotlin.Unit;
import kotlin.jvm.internal.Lambda;

public final class BackPressAction extends Lambda implements Function0 {
    public final int $mode;
    public final CustomerServiceActivity activity;

    public BackPressAction(CustomerServiceActivity customerServiceActivity, int i) {
        super(0);
        this.$mode = i;
        this.activity = customerServiceActivity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // Mode 0 returns a Boolean, while the other modes return Unit. A caller that uses the
        // result must know which mode it built.
        switch (this.$mode) {
            case 0: {
                // Goes back inside the WebView when it has history; the result tells whether it did.
                WebView webView = this.activity.webView;
                boolean handled;
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                    handled = true;
                } else {
                    handled = false;
                }
                return handled;
            }
            case 1:
                // The press goes to the activity's back dispatcher, so any enabled registered
                // callback handles it before the default behaviour.
                this.activity.getOnBackPressedDispatcher().onBackPressed();
                return Unit.INSTANCE;
            default:
                // Any mode other than 0 and 1 closes the activity directly, without going through
                // the dispatcher.
                this.activity.finish();
                return Unit.INSTANCE;
        }
    }
}
