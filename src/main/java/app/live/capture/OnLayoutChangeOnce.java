/*
 * One-shot layout listener that, on the first layout change, detaches itself and starts the next
 * stage of a wait for a drawn frame. Mode 0 treats the view as a WebView and waits for its visual
 * state. Any other mode waits for a committed frame, or for the first draw, just as
 * WebViewReadyHelper.runWhenLaidOut does.
 */
package app.live.capture;

import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

import frames.FrameCallbackTask;
import kotlin.jvm.functions.Function0;

public final class OnLayoutChangeOnce implements View.OnLayoutChangeListener {
    public final int mode;
    public final View $view;
    public final Function0 $callback;

    public OnLayoutChangeOnce(View view, Function0 accessGuard, int i) {
        this.mode = i;
        this.$view = view;
        this.$callback = accessGuard;
    }

    // Mode 0 waits for the WebView's visual state, any other mode for the next drawn frame.
    @Override // android.view.View.OnLayoutChangeListener
    public final void onLayoutChange(View view, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
        switch (this.mode) {
            case 0: {
                // Removing the listener first keeps a second layout pass from starting another
                // wait.
                view.removeOnLayoutChangeListener(this);
                WebView webView = (WebView) this.$view;
                // The request id 0 is never checked, because onComplete ignores it.
                webView.postVisualStateCallback(0L, new WebViewVisualStateCallback(webView, this.$callback));
                return;
            }
            default: {
                view.removeOnLayoutChangeListener(this);
                // Frame-commit callbacks exist only from API 29 and need hardware rendering.
                // Otherwise the first onDraw takes their place.
                if (Build.VERSION.SDK_INT >= 29 && this.$view.isHardwareAccelerated()) {
                    this.$view.getViewTreeObserver().registerFrameCommitCallback(new FrameCallbackTask(6, this.$view, this.$callback));
                } else {
                    ViewTreeObserver viewTreeObserver = this.$view.getViewTreeObserver();
                    viewTreeObserver.addOnDrawListener(new OnDrawOnce(this.$view, viewTreeObserver, this.$callback));
                }
                // Invalidating forces a new frame, so the callback does not wait for some
                // unrelated redraw.
                this.$view.invalidate();
                return;
            }
        }
    }
}
