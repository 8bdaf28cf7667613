/*
 * Cancelling a dialog that uses this listener, for example by the back key or a touch outside,
 * ends the call screen just as CallDialogClickListener kind 0 does.
 */
package app.torlano.call;

import android.app.Activity;
import android.content.DialogInterface;

import com.zb.live.sdk.torlano.TorlanoCallActivity;

import runtime.Intrinsics;

// Finishes the call activity when a dialog is cancelled.
public final class DialogCancelListener implements DialogInterface.OnCancelListener {

    public final TorlanoCallActivity activity;

    public DialogCancelListener(TorlanoCallActivity torlanoCallActivity) {
        this.activity = torlanoCallActivity;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialog) {
        // Only finish() has an effect here.
        TorlanoCallLauncher companion = TorlanoCallActivity.Companion;
        Activity callActivity = this.activity;
        Intrinsics.checkNotNullParameter(callActivity, "this$0");
        callActivity.finish();
    }
}
