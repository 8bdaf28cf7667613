package app.chatroom;

import android.os.Handler;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

/**
 * A window snapshot taken with a timeout posted on handler: whichever of the snapshot or the
 * timeout comes first completes it, once.
 */
public final class WindowSnapshotCapture {
    public final Handler handler;

    public WindowSnapshotCapture(Handler handler) {
        this.handler = handler;
    }

    /**
     * Completes at most once: marks finished, removes the pending timeout (held in timeoutRef),
     * then hands value (the snapshot, or null on timeout) to done.
     */
    public static void complete(Ref.BooleanRef finished, WindowSnapshotCapture capture, Ref.ObjectRef timeoutRef, Function1 done, Object value) {
        if (finished.element) return;
        new ChatRenderTask(finished, capture, timeoutRef, 3).invoke();
        done.invoke(value);
    }
}
