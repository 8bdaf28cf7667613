/*
 * Draw listener that reacts only to the first frame drawn after it is added, then hands off to
 * DeferredLocaleTask to detach itself and schedule the callback.
 */
package app.live.capture;

import android.view.View;
import android.view.ViewTreeObserver;

import kotlin.jvm.functions.Function0;

public final class OnDrawOnce implements ViewTreeObserver.OnDrawListener {
    public boolean consumed;
    public final View $view;
    public final ViewTreeObserver $observer;
    public final Function0 $callback;

    public OnDrawOnce(View view, ViewTreeObserver viewTreeObserver, Function0 accessGuard) {
        this.$view = view;
        this.$observer = viewTreeObserver;
        this.$callback = accessGuard;
    }

    @Override // android.view.ViewTreeObserver.OnDrawListener
    public final void onDraw() {
        // onDraw can fire several times before the posted removal runs. The flag stops later
        // frames from posting again.
        if (this.consumed) {
            return;
        }
        this.consumed = true;
        // Removal is posted rather than done here, because a draw listener cannot be removed from
        // inside onDraw.
        this.$view.post(new DeferredLocaleTask(this.$observer, this, this.$view, this.$callback, 0));
    }
}
