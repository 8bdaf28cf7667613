package app.live.capture;

import android.os.Handler;
import android.view.View;
import android.view.Window;

import app.chatroom.CancelHandle;
import app.chatroom.TaskState;
import functions.PairFunction;
import functions.UnaryFunction;
import runtime.BooleanBox;
import runtime.LambdaBase;
import runtime.ObjectBox;
import timeouts.TimeoutRunnable;

public final class WindowReadyWaiter extends LambdaBase implements PairFunction {
    public static final WindowReadyWaiter INSTANCE = new WindowReadyWaiter(2);

    public WindowReadyWaiter(int i) {
        super(i);
    }

    @Override // functions.PairFunction
    public final Object invoke(Object obj, Object obj2) {
        Window window = (Window) obj;
        UnaryFunction done = (UnaryFunction) obj2;
        TaskState state = new TaskState(4, (byte) 0);
        View decorView = window.getDecorView();
        BooleanBox finished = new BooleanBox();
        ObjectBox timeoutHolder = new ObjectBox();
        // Fallback after 500 ms. The timeout is stored in timeoutHolder so that the returned
        // handle and the ready paths can reach it.
        TimeoutRunnable timeout = new TimeoutRunnable(finished, state, timeoutHolder, done, 3);
        timeoutHolder.element = timeout;
        ((Handler) state.second).postDelayed(timeout, 500L);
        // Returned to the caller in both branches. It shares the finished flag, the state and the
        // timeout holder.
        CancelHandle handle = new CancelHandle(finished, state, timeoutHolder, 3);
        // Only a decor view that already has a size can be used right away.
        if (decorView.getWidth() > 0 && decorView.getHeight() > 0) {
            TaskState.whenSized(finished, state, timeoutHolder, done, new DecorReadyTask(state, decorView, window, finished, timeoutHolder, done));
            return handle;
        }
        // An unsized decor view takes the other path without a ready task. The 500 ms timeout
        // still applies.
        TaskState.whenUnsized(finished, state, timeoutHolder, done, null);
        return handle;
    }
}
