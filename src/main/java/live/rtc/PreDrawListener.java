package live.rtc;

import android.view.ViewTreeObserver;

/** Runs RtcController's canvas-bind task before the next draw; drawing goes on. */
public final class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final Runnable bind;

    public PreDrawListener(Runnable bind) {
        this.bind = bind;
    }

    @Override
    public boolean onPreDraw() {
        bind.run();
        return true;
    }
}
