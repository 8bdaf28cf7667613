package app.chatroom;

import android.graphics.Bitmap;
import android.os.Handler;
import app.live.capture.CopyHandlers;
import app.logging.BridgeLogger;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

/**
 * A window snapshot taken with a timeout posted on handler: whichever of the snapshot or the
 * timeout comes first completes it, once. The capture steps run on handler; PixelCopy answers on
 * copyHolder's handler.
 */
public final class CaptureHost {
    public final Handler handler;
    public final CopyHandlers copyHolder = CopyHandlers.INSTANCE;

    public CaptureHost(Handler handler) {
        this.handler = handler;
    }

    /** A bitmap for a copy of width x height, shrunk to at most about two million pixels. */
    public static Bitmap obtainBitmap(CaptureHost host, int width, int height) {
        double scale = Math.min(1.0, Math.sqrt(2E06 / ((double) width * height)));
        return Bitmap.createBitmap(Math.max(1, (int) (width * scale)), Math.max(1, (int) (height * scale)), Bitmap.Config.ARGB_8888);
    }

    /**
     * Runs the next step on handler unless the capture has completed; a step that throws completes
     * it without a snapshot.
     */
    public static void scheduleNext(Ref.BooleanRef finished, CaptureHost host, Ref.ObjectRef timeoutRef, Function1 done, Function0 next) {
        host.handler.post(() -> {
            if (finished.element) return;
            try {
                next.invoke();
            } catch (RuntimeException e) {
                BridgeLogger.warn("WindowSnapshotCapture", "Snapshot failed: " + e.getMessage(), null);
                finishCapture(finished, host, timeoutRef, done, null);
            }
        });
    }

    /**
     * Completes at most once: marks finished, removes the pending timeout (held in timeoutRef),
     * then hands value (the snapshot, or null on timeout) to done.
     */
    public static void finishCapture(Ref.BooleanRef finished, CaptureHost capture, Ref.ObjectRef timeoutRef, Function1 done, Object value) {
        if (finished.element) return;
        new ChatRenderTask(finished, capture, timeoutRef, 3).invoke();
        done.invoke(value);
    }
}
