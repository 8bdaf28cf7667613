/*
 * Back-press callback that asks onBack first and consumes the press when it returns true.
 * Otherwise it hands the press on to the dispatcher, and the finally block re-enables this
 * callback even if that call throws.
 */
package app.live.capture;

import androidx.activity.OnBackPressedDispatcher;
import androidx.activity.OnBackPressedCallback;

public final class SecondaryBackCallback extends OnBackPressedCallback {
    public final OnBackPressedDispatcher dispatcher;
    public final kotlin.jvm.functions.Function0 onBack;

    public SecondaryBackCallback(OnBackPressedDispatcher dispatcher, kotlin.jvm.functions.Function0 onBack) {
        super(true);
        this.dispatcher = dispatcher;
        this.onBack = onBack;
    }

    @Override
    public final void handleOnBackPressed() {
        if (((Boolean) this.onBack.invoke()).booleanValue()) return;
        // Disabled first, because the dispatcher would otherwise route the press straight back to
        // this enabled callback.
        this.setEnabled(false);
        try {
            this.dispatcher.onBackPressed();
        } finally {
            this.setEnabled(true);
        }
    }
}
