/*
 * Handles back presses on the call screen in a fixed order. Web history comes first. If the
 * activity is finishing, the press goes to the page as an event. If the session is already over,
 * the activity finishes at once; otherwise a confirm dialog is shown. super(true) makes the
 * callback enabled from construction, and the dialog's end button uses CallDialogClickListener
 * kind 1.
 */
package app.torlano.call;

import android.webkit.WebView;

import com.zb.live.sdk.torlano.TorlanoCallActivity;
import com.zb.live.web.LiveBridge;

import androidx.activity.OnBackPressedCallback;
import kotlin.collections.MapsKt;
import android.app.AlertDialog;
import kotlin.jvm.internal.Intrinsics;

public final class BackPressCallback extends OnBackPressedCallback {

    public final TorlanoCallActivity activity;

    public BackPressCallback(TorlanoCallActivity torlanoCallActivity) {
        super(true);
        this.activity = torlanoCallActivity;
    }

    @Override
    public final void handleOnBackPressed() {
        // web, bridge and session are late-initialized fields, so reading one before it is set
        // throws rather than yielding null.
        WebView webView = this.activity.web;
        if (webView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("web");
            webView = null;
        }
        // While the WebView has history, the press only navigates the page back and nothing else
        // runs.
        if (webView.canGoBack()) {
            WebView webView3 = this.activity.web;
            if (webView3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("web");
                webView3 = null;
            }
            webView3.goBack();
            return;
        }
        // When already finishing, the press goes to the page as a call_back event with an empty
        // map, with no native handling.
        if (this.activity.finishing) {
            LiveBridge liveBridge = this.activity.bridge;
            if (liveBridge == null) {
                Intrinsics.throwUninitializedPropertyAccessException("bridge");
                liveBridge = null;
            }
            liveBridge.emitEvent("call_back", MapsKt.emptyMap());
            return;
        }
        CallSession callSession = this.activity.session;
        if (callSession == null) {
            Intrinsics.throwUninitializedPropertyAccessException("session");
            callSession = null;
        }
        // A finished session needs no confirmation.
        if (callSession.isFinished()) {
            this.activity.finish();
            return;
        }
        // The dialog asks whether to end the current call. The continue-call button has no
        // listener and just closes it; the end-call button fails the session.
        AlertDialog.Builder inputTarget = new AlertDialog.Builder(this.activity);
        inputTarget.setMessage("要结束当前通话吗？");
        inputTarget.setNegativeButton("继续通话", null);
        inputTarget.setPositiveButton("结束通话", new CallDialogClickListener(this.activity, 1));
        inputTarget.create().show();
    }
}
