package app.live.capture;

import android.net.Uri;
import android.view.View;

import com.zb.live.sdk.LiveContainerFragment;

public final class LiveContainerListener implements g.a_2, x0.u_2 {
    public final int kind;
    public final LiveContainerFragment fragment;

    public LiveContainerListener(LiveContainerFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public void a(Object value) {
        switch (this.kind) {
            case 0:
                LiveContainerFragment.onImagePicked(this.fragment, (Uri) value);
                return;
            default:
                LiveContainerFragment.onPermissionResult(this.fragment, (Boolean) value);
                return;
        }
    }

    @Override
    public x0.p0_2 e(View v, x0.p0_2 insets) {
        return LiveContainerFragment.handleKeyboardInsets(this.fragment, v, insets);
    }
}
