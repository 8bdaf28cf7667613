package app.live.capture;

import android.content.Context;

import adapters.CallbackAdapter;
import dialog.BackDispatcher;
import dialog.BaseDialog;

/**
 * Non-cancelable dialog whose back callback is active only between onStart and onStop, so back
 * presses reach the callback only while it shows.
 */
public final class LoadingDialog extends BaseDialog {
    public final BackPressCallback loadingOverlay;

    public LoadingDialog(Context context, Callback callback) {
        super(context, 2131755317);
        BackPressCallback overlay = new BackPressCallback(this.backDispatcher, new CallbackAdapter(8, callback));
        // Starts inactive so back presses are not taken before the dialog starts.
        overlay.setActive(false);
        this.loadingOverlay = overlay;
        setCancelable(false);
        BackDispatcher backDispatcher = this.backDispatcher;
        backDispatcher.addCallback(this.loadingOverlay);
    }

    @Override // android.app.Dialog
    public final void onStart() {
        super.onStart();
        this.loadingOverlay.setActive(true);
    }

    @Override // android.app.Dialog
    public final void onStop() {
        this.loadingOverlay.setActive(false);
        super.onStop();
    }
}
