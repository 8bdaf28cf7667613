/*
 * Non-cancelable dialog that takes over back presses while it is shown. It hands each press to the
 * given callback through SecondaryBackCallback, whose enabled state follows the dialog's start and
 * stop.
 */
package app.live.capture;

import android.content.Context;

import androidx.activity.ComponentDialog;
import androidx.activity.OnBackPressedDispatcher;

import app.dispatch3.DispatchLambda;
import com.zb.live.sdk.R;

public final class LoadingDialog extends ComponentDialog {
    public final SecondaryBackCallback loadingOverlay;

    public LoadingDialog(Context context, kotlin.jvm.functions.Function0 callback) {
        super(context, R.style.LiveLoadingDialog);
        SecondaryBackCallback overlay = new SecondaryBackCallback(getOnBackPressedDispatcher(), new DispatchLambda(8, callback));
        // The callback starts disabled and is only enabled between onStart and onStop. A back
        // press before the dialog is shown, or after it stops, therefore falls through to other
        // handlers.
        overlay.setEnabled(false);
        this.loadingOverlay = overlay;
        // Turning off cancel stops the default dismiss, leaving the callback as the only response
        // to back.
        setCancelable(false);
        OnBackPressedDispatcher backDispatcher = getOnBackPressedDispatcher();
        backDispatcher.addCallback(this.loadingOverlay);
    }

    @Override // android.app.Dialog
    public final void onStart() {
        super.onStart();
        this.loadingOverlay.setEnabled(true);
    }

    @Override // android.app.Dialog
    public final void onStop() {
        this.loadingOverlay.setEnabled(false);
        super.onStop();
    }
}
