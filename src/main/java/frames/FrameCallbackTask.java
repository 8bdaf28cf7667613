package frames;

import android.view.View;

import kotlin.jvm.functions.Function0;

/**
 * Frame-wait step of the secondary presentation. Kind 6 is a frame-commit callback: the drawn
 * frame is on screen, and the callback runs next on the view's thread. Other kinds run it at once.
 */
public final class FrameCallbackTask implements Runnable {
    public final int kind;
    public final View view;
    public final Function0 callback;

    public FrameCallbackTask(int kind, View view, Function0 callback) {
        this.kind = kind;
        this.view = view;
        this.callback = callback;
    }

    @Override
    public void run() {
        if (kind == 6) {
            view.post(callback::invoke);
        } else {
            callback.invoke();
        }
    }
}
