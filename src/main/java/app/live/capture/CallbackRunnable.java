/*
 * Wraps a no-argument Kotlin function as a Runnable so it can be posted to a handler or a view.
 */
package app.live.capture;

import kotlin.jvm.functions.Function0;

public final class CallbackRunnable implements Runnable {
    public final int mode;
    public final Function0 $callback;

    public CallbackRunnable(Function0 accessGuard, int i) {
        this.mode = i;
        this.$callback = accessGuard;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Both branches behave alike: any mode value invokes the callback once and drops its
        // result.
        switch (this.mode) {
            case 0:
                this.$callback.invoke();
                return;
            default:
                this.$callback.invoke();
                return;
        }
    }
}
