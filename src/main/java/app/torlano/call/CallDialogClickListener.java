/*
 * One listener class serves several dialog buttons; the kind passed at construction picks the
 * branch, and the clicked button index is never read.
 */
package app.torlano.call;

import android.content.DialogInterface;

import com.zb.live.sdk.torlano.TorlanoCallActivity;

import kotlin.jvm.internal.Intrinsics;

// Dialog button actions of TorlanoCallActivity: kind 0 finishes the activity,
// any other kind fails the call session.
public final class CallDialogClickListener implements DialogInterface.OnClickListener {

    public final TorlanoCallActivity activity;

    /**
     * Fixed at construction; BackPressCallback passes 1 for its end-call button, which reaches the
     * default branch.
     */
    public final int kind;

    public CallDialogClickListener(TorlanoCallActivity torlanoCallActivity, int i) {
        this.kind = i;
        this.activity = torlanoCallActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0:
                // The companion reference and null check add no behaviour; only finish() acts in
                // this branch.
                TorlanoCallLauncher companion = TorlanoCallActivity.Companion;
                Intrinsics.checkNotNullParameter(this.activity, "this$0");
                this.activity.finish();
                return;
            default:
                CallSession callSession = this.activity.session;
                if (callSession == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("session");
                    callSession = null;
                }
                // Fails the session with an empty reason; if session is not yet set, the read
                // throws first.
                callSession.fail("");
                return;
        }
    }
}
