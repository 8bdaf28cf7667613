package app.live.capture;

import android.view.PixelCopy;

import kotlin.jvm.functions.Function1;

/** Hands a PixelCopy result to the capture step that waits for it (kind 0: a SurfaceView, 1: the window). */
public final class CopyListener implements PixelCopy.OnPixelCopyFinishedListener {
    public final Function1 step;
    public final int kind;

    public CopyListener(Function1 step, int kind) {
        this.step = step;
        this.kind = kind;
    }

    @Override
    public void onPixelCopyFinished(int copyResult) {
        this.step.invoke(copyResult);
    }
}
