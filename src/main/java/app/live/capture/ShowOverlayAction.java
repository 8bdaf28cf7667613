/*
 * Runs the prepare task, then starts a timed wait on the controller that ends in onReady. When a
 * fallback view exists and the WebView is not shown, the wait is built from ActionLambda kind 4
 * with that view. Otherwise it waits for the WebView's next drawn frame through
 * WebViewReadyHandler, which hands the completion to the controller's webHook.
 */
package app.live.capture;

import android.view.View;
import android.webkit.WebView;

import app.chatroom.ChatRenderTask;
import datastore.ActionLambda;

public final class ShowOverlayAction extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final ChatRenderTask prepare;
    public final View fallbackView;
    public final WebView webView;
    public final SnapshotOverlayController controller;
    public final int requestId;
    public final kotlin.jvm.functions.Function0 onReady;

    public ShowOverlayAction(ChatRenderTask prepare, View fallbackView, WebView webView, SnapshotOverlayController controller, int requestId, kotlin.jvm.functions.Function0 onReady) {
        super(0);
        this.prepare = prepare;
        this.fallbackView = fallbackView;
        this.webView = webView;
        this.controller = controller;
        this.requestId = requestId;
        this.onReady = onReady;
    }

    @Override
    public Object invoke() {
        ChatRenderTask task = this.prepare;
        task.invoke();

        kotlin.jvm.functions.Function0 ready = this.onReady;
        View loadingView = this.fallbackView;

        // isShown is false when the WebView or any ancestor is not visible, or when it is not
        // attached; with no fallback view, the WebView is still awaited and the 1000 ms timer
        // bounds the wait.
        if (loadingView != null && !webView.isShown()) {
            // requestId is carried into the wait so that finishTimeout skips onReady if the
            // controller's generation has moved on.
            controller.runWithTimeout(requestId, new ActionLambda(4, controller, loadingView), ready);
            return kotlin.Unit.INSTANCE;
        }

        controller.runWithTimeout(
                requestId,
                new WebViewReadyHandler(controller, webView, 0),
                ready
        );

        return kotlin.Unit.INSTANCE;
    }
}
