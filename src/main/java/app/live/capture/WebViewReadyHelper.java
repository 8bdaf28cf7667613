/*
 * Waits until a view is laid out and has produced a frame, then runs a callback. If layout is
 * still pending, it defers through OnLayoutChangeOnce, which repeats the same frame wait. Both
 * paths use the API 29 frame-commit route with the OnDrawOnce fallback.
 */
package app.live.capture;

import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.WeakHashMap;

import frames.FrameCallbackTask;
import kotlin.jvm.functions.Function0;

public final class WebViewReadyHelper {
    // Runs the callback after the view has been laid out and a frame has been drawn.
    public static final void runWhenLaidOut(WebViewReadyHelper webViewReadyHelper, View view, Function0 accessGuard) {
        // The helper instance is only checked for null, and none of its state is used.
        webViewReadyHelper.getClass();
        if (view.isLaidOut() && !view.isLayoutRequested()) {
            if (Build.VERSION.SDK_INT >= 29 && view.isHardwareAccelerated()) {
                view.getViewTreeObserver().registerFrameCommitCallback(new FrameCallbackTask(6, view, accessGuard));
            } else {
                ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
                viewTreeObserver.addOnDrawListener(new OnDrawOnce(view, viewTreeObserver, accessGuard));
            }
            // Invalidating makes a frame actually get drawn, so the wait does not hang on a view
            // that never redraws.
            view.invalidate();
            return;
        }
        view.addOnLayoutChangeListener(new OnLayoutChangeOnce(view, accessGuard, 1));
    }
}
