/*
 * Delivers a WebView script result to LiveContainerFragment: kind 0 goes to onBackScriptResult and
 * any other kind to onPageScriptResult.
 */
package app.live.capture;

import android.webkit.ValueCallback;

import com.zb.live.sdk.LiveContainerFragment;

public final class LiveValueCallback implements ValueCallback {
    public final int kind;
    public final LiveContainerFragment fragment;

    public LiveValueCallback(LiveContainerFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    public void onReceiveValue(Object value) {
        switch (this.kind) {
            case 0:
                // The value is cast to String, so a result of any other type throws
                // ClassCastException.
                LiveContainerFragment.onBackScriptResult(this.fragment, (String) value);
                return;
            default:
                LiveContainerFragment.onPageScriptResult(this.fragment, (String) value);
                return;
        }
    }
}
