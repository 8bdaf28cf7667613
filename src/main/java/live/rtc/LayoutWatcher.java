package live.rtc;

import android.view.View;
import android.view.ViewTreeObserver;

/** Runs the canvas-bind task on the view's next global layout, then stops listening. */
public final class LayoutWatcher implements ViewTreeObserver.OnGlobalLayoutListener {
    public final View view;
    public final Runnable bind;

    public LayoutWatcher(View view, Runnable bind) {
        this.view = view;
        this.bind = bind;
    }

    @Override
    public void onGlobalLayout() {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        bind.run();
    }
}
