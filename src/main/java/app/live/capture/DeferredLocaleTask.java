/*
 * In mode 0, finishes the one-shot draw wait started by OnDrawOnce. It detaches that listener,
 * then schedules the callback for the next animation frame through FrameCallbackTask. The four
 * untyped arguments are read per mode, so their order in the constructor must match the casts in
 * run.
 */
package app.live.capture;

import frames.FrameCallbackTask;
import kotlin.jvm.functions.Function0;

import android.content.res.Resources;
import android.os.LocaleList;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.Arrays;
import java.util.Locale;

public final class DeferredLocaleTask implements Runnable {
    public final int $mode;
    public final Object arg$0;
    public final Object arg$1;
    public final Object arg$2;
    public final Object arg$3;

    public DeferredLocaleTask(Object arg0, Object arg1, Object arg2, Object arg3, int i) {
        this.$mode = i;
        this.arg$0 = arg0;
        this.arg$1 = arg1;
        this.arg$2 = arg2;
        this.arg$3 = arg3;
    }


    @Override // java.lang.Runnable
    public final void run() {
        int i = this.$mode;
        switch (i) {
            case 0: {
                ViewTreeObserver viewTreeObserver = (ViewTreeObserver) this.arg$0;
                // An observer that is no longer alive throws IllegalStateException when a listener
                // is removed from it, so the removal is skipped in that case.
                if (viewTreeObserver.isAlive()) {
                    viewTreeObserver.removeOnDrawListener((OnDrawOnce) this.arg$1);
                }
                View view = (View) this.arg$2;
                // Kind 7 is passed to FrameCallbackTask, and postOnAnimation runs that task on the
                // view's next animation step.
                view.postOnAnimation(new FrameCallbackTask(7, view, (Function0) this.arg$3));
                return;
            }
            default:
                // Kinds 1 to 3 (bundled-library lambdas) are in DeferredLocaleLibraryLambdas.
                throw new IllegalArgumentException("Unknown DeferredLocaleTask mode " + i);
        }
    }
}
