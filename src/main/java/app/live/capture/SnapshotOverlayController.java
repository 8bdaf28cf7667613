/*
 * Covers a FrameLayout with a full-size, touch-absorbing SnapshotView while its content changes
 * underneath, then takes the cover off once a new frame has been drawn. Just before attaching, the
 * cover can copy the frame into a scaled bitmap so the old picture stays visible. Every wait goes
 * through runWithTimeout, which races a ready signal against a posted 1000 ms task and runs its
 * action at most once, and only if the controller is open and generation still equals the wait's
 * request id. swapContent, onWebPageReady, reveal and onLoadFailed are the entry points;
 * changePending and ready decide whether a swap waits behind the cover.
 */
package app.live.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Window;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.LinkedHashSet;
import java.util.Set;

import app.bridge.DeferredAction;
import app.gift.GiftDeferredTask;
import app.logging.BridgeLogger;

public final class SnapshotOverlayController {
    /**
     * One helper is shared by every controller, and both hooks are bound to it.
     */
    public static final WebViewReadyHelper frameHooks =
        new WebViewReadyHelper();
    public final FrameLayout frame;
    public final SnapshotView overlay;
    /**
     * Bound to afterWindowFrame(View, Function0); ReadyListener calls it with frame.
     */
    public final kotlin.jvm.functions.Function2 windowHook;
    /**
     * Bound to afterWebFrame(WebView, Function0); WebViewReadyHandler calls it with its WebView.
     */
    public final kotlin.jvm.functions.Function2 webHook;
    /**
     * Timeout tasks that are posted but not yet finished; finishTimeout removes each one as it
     * completes.
     */
    public final LinkedHashSet pendingTimeouts;
    public final boolean hasWindow;
    /**
     * Request counter: a wait whose request id no longer matches it is ignored by finishTimeout
     * and SnapshotApplier.
     */
    public int generation;
    public boolean closed;
    public boolean snapshotAfterWeb;
    public boolean changePending;
    public boolean ready;
    public boolean snapshotHidden;
    public kotlin.jvm.functions.Function0 pendingChange;

    public SnapshotOverlayController(FrameLayout frame, Window window) {
        WebViewReadyHelper hooks = frameHooks;
        kotlin.jvm.functions.Function2 windowHook = new PayBridgeFunction(
            2, hooks, WebViewReadyHelper.class, "afterWindowFrame", "afterWindowFrame(Landroid/view/View;Lkotlin/jvm/functions/Function0;)V", 0, 0, 0
        );
        kotlin.jvm.functions.Function2 webHook = new PayBridgeFunction(
            2, hooks, WebViewReadyHelper.class, "afterWebFrame", "afterWebFrame(Landroid/webkit/WebView;Lkotlin/jvm/functions/Function0;)V", 0, 0, 1
        );

        this.frame = frame;
        this.windowHook = windowHook;
        this.webHook = webHook;

        // A window is what allows the bitmap copy and the background-colour match; without one,
        // the cover is plain opaque black.
        this.hasWindow = window != null;
        Context context = frame.getContext();

        SnapshotView overlay = new SnapshotView(context);
        // Opaque black, unless the frame has a plain ColorDrawable background, whose colour is
        // copied so the cover matches it.
        int bg = 0xff000000;
        if (this.hasWindow) {
            Drawable background = frame.getBackground();
            ColorDrawable colorDrawable = background instanceof ColorDrawable
                ? (ColorDrawable) background : null;
            if (colorDrawable != null) bg = colorDrawable.getColor();
        }
        overlay.setBackgroundColor(bg);
        // Clickable, so touches on the cover are consumed instead of reaching the content
        // underneath.
        overlay.setClickable(true);
        this.overlay = overlay;
        this.pendingTimeouts = new LinkedHashSet();
        // The cover is attached at construction, so the frame stays hidden until reveal,
        // onWebPageReady or onLoadFailed removes it.
        attachOverlay();
    }

    /**
     * Shared finish path: the first caller sets done, cancels and forgets the posted task, and
     * runs action only if the wait is still current; any later caller with the same done holder
     * returns at once.
     */
    public static void finishTimeout(int requestId, SnapshotOverlayController controller, kotlin.jvm.functions.Function0 action, kotlin.jvm.internal.Ref.BooleanRef done, kotlin.jvm.internal.Ref.ObjectRef timeout) {
        if (done.element) return;
        done.element = true;
        controller.frame.removeCallbacks((Runnable) timeout.element);
        Set set = controller.pendingTimeouts;
        Object timeoutKey = timeout.element;
        set.remove((Runnable) timeoutKey);
        // A late finish still clears the timer but skips action; for example, a wait tagged 3 that
        // finishes after swapContent has raised generation to 4 does nothing more.
        if (controller.closed || requestId != controller.generation) return;
        action.invoke();
    }

    /**
     * The completion passed to waitFor and the posted task share the done and timeout holders, so
     * whichever finishes first wins.
     */
    public final void runWithTimeout(int requestId, kotlin.jvm.functions.Function1 waitFor, kotlin.jvm.functions.Function0 action) {
        kotlin.jvm.internal.Ref.BooleanRef done = new kotlin.jvm.internal.Ref.BooleanRef();
        kotlin.jvm.internal.Ref.ObjectRef timeout = new kotlin.jvm.internal.Ref.ObjectRef();
        GiftDeferredTask runnable = new GiftDeferredTask(requestId, this, action, done, timeout);
        // The timer is stored in timeout.element before posting and before waitFor runs, so
        // finishTimeout can cancel it even if the ready signal comes at once.
        timeout.element = runnable;
        this.pendingTimeouts.add(runnable);
        this.frame.postDelayed((Runnable) timeout.element, 1000L);
        waitFor.invoke(new TimeoutCompletion(requestId, this, action, done, timeout));
    }

    public final void swapContent(boolean snapshot, kotlin.jvm.functions.Function0 changeContent) {
        if (this.closed) return;
        // Set even when the content changes at once, which keeps onWebPageReady and reveal inert
        // until a kind-1 RemoveOverlayAction clears it.
        this.changePending = true;
        // When ready is true, the content is changed immediately, with no cover and no wait.
        if (this.ready) {
            changeContent.invoke();
            return;
        }
        this.snapshotHidden = !snapshot;
        this.snapshotAfterWeb = false;
        // Pre-increment makes every earlier wait stale: for example, generation 2 becomes 3, and
        // any wait tagged 2 skips its action.
        int requestId = ++this.generation;
        this.attachOverlay();
        // Waits for the next window frame through ReadyListener, then passes changeContent to
        // DeferredAction kind 10.
        this.runWithTimeout(requestId, new ReadyListener(this, 0), new DeferredAction(10, this, changeContent));
    }

    public final void onWebPageReady(WebView webView) {
        // Nothing happens while a swap is pending, once ready is set, or when the cover is already
        // off.
        if (this.closed || this.changePending || this.ready || this.overlay.getParent() == null) return;
        // The current generation is reused without an increment, so a later swap or reveal makes
        // this removal stale; kind 0 removes the cover but leaves the flags unchanged.
        this.runWithTimeout(this.generation, new WebViewReadyHandler(this, webView, 1), new RemoveOverlayAction(this, 0));
    }

    /** The page failed: the cover comes off at once, so the error view shows. */
    public final void onLoadFailed(WebView webView) {
        if (this.closed) return;
        // The increment makes every outstanding wait stale, so none of them acts after the cover
        // comes off here.
        ++this.generation;
        new RemoveOverlayAction(this, 1).invoke();
    }

    /**
     * The entry page painted: the cover comes off after the WebView's next drawn frame (not while
     * a swap under the cover is pending).
     */
    public final void reveal(WebView webView) {
        if (this.closed || this.changePending || this.overlay.getParent() == null) return;
        // Unlike onWebPageReady, this bumps generation, ignores ready, and uses kind 1, which also
        // clears the swap flags.
        this.runWithTimeout(++this.generation, new WebViewReadyHandler(this, webView, 1), new RemoveOverlayAction(this, 1));
    }

    public final void attachOverlay() {
        // A cover that is already attached is only brought to the front, and no new copy is taken.
        if (overlay.getParent() == null) {
            // A copy is taken only with a window, with no existing snapshot, and for a laid-out
            // frame of positive size; otherwise the cover shows its background colour.
            boolean allowSnapshot = hasWindow && !overlay.getHasSnapshot();
            if (allowSnapshot && frame.getWidth() > 0 && frame.getHeight() > 0) {
                // Shrink the copy so it holds at most about two million pixels
                double scale = Math.min(1.0, Math.sqrt(2E06 / ((double) frame.getWidth() * frame.getHeight())));
                // For example, a 1080x2400 frame has 2,592,000 pixels, so scale = sqrt(2e6 /
                // 2,592,000) ≈ 0.878, which gives a 948x2108 bitmap; frames of up to 2e6 pixels
                // keep scale 1.
                int width = (int) (frame.getWidth() * scale);
                // Clamped to 1 because a very thin frame could truncate to 0, and createBitmap
                // rejects a zero size.
                if (width < 1) width = 1;
                int height = (int) (frame.getHeight() * scale);
                if (height < 1) height = 1;
                try {
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    // Scaling the canvas draws the whole frame into the smaller bitmap.
                    canvas.scale((float) width / frame.getWidth(), (float) height / frame.getHeight());
                    frame.draw(canvas);
                    overlay.snapshot = bitmap;
                    overlay.invalidate();
                } catch (RuntimeException e) {
                    BridgeLogger.warn("WindowSnapshotCover", "Snapshot unavailable: " + e.getMessage(), null);
                } catch (OutOfMemoryError e) {
                    BridgeLogger.warn("WindowSnapshotCover", "Snapshot unavailable: low memory", null);
                }
            }
            // -1 is MATCH_PARENT in both directions, so the cover fills the frame.
            frame.addView(this.overlay, new FrameLayout.LayoutParams(-1, -1));
        }
        // Keeps the cover above any child that was added after it.
        this.overlay.bringToFront();
    }
}
