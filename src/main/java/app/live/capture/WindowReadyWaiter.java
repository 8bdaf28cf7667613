/*
 * Two-argument function that starts a window snapshot capture on the main thread and returns a
 * handle for it. The capture path, the 500 ms timeout and the returned handle share one finished
 * flag and one timeout holder through CaptureHost.
 */
package app.live.capture;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;

import app.chatroom.ChatRenderTask;
import app.chatroom.CaptureHost;
import app.dispatch2.DispatchTask;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

public final class WindowReadyWaiter extends Lambda implements Function2 {
    /**
     * The arity 2 matches invoke's two arguments, the window and the completion callback.
     */
    public static final WindowReadyWaiter INSTANCE = new WindowReadyWaiter(2);

    public WindowReadyWaiter(int i) {
        super(i);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        Window window = (Window) obj;
        Function1 done = (Function1) obj2;
        CaptureHost state = new CaptureHost(new Handler(Looper.getMainLooper()));
        View decorView = window.getDecorView();
        Ref.BooleanRef finished = new Ref.BooleanRef();
        Ref.ObjectRef timeoutHolder = new Ref.ObjectRef();
        DispatchTask timeout = new DispatchTask(finished, state, timeoutHolder, done, 3);
        // The holder gets the timeout task before it is posted, so every task built after this
        // point sees the holder already filled.
        timeoutHolder.element = timeout;
        // The timeout task runs on the main looper 500 ms after the wait starts.
        state.handler.postDelayed(timeout, 500L);
        // The same handle is returned whether the capture is scheduled or ends at once.
        ChatRenderTask handle = new ChatRenderTask(finished, state, timeoutHolder, 3);
        // Only a decor view that already has a size can be used right away.
        if (decorView.getWidth() > 0 && decorView.getHeight() > 0) {
            CaptureHost.scheduleNext(finished, state, timeoutHolder, done, new WindowCaptureTask(state, decorView, window, finished, timeoutHolder, done));
            return handle;
        }
        // An unsized decor view has nothing to copy: the wait ends at once, without a snapshot.
        CaptureHost.finishCapture(finished, state, timeoutHolder, done, null);
        return handle;
    }
}
