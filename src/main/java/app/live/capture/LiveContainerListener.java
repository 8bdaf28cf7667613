/*
 * Routes two kinds of framework callback to static handlers on LiveContainerFragment. As an
 * activity-result callback, kind 0 passes the result as a Uri to onImagePicked and any other kind
 * passes it as a Boolean to onPermissionResult; as an insets listener, it returns whatever
 * handleKeyboardInsets gives back.
 */
package app.live.capture;

import android.net.Uri;
import android.view.View;

import com.zb.live.sdk.LiveContainerFragment;

public final class LiveContainerListener implements androidx.activity.result.ActivityResultCallback, androidx.core.view.OnApplyWindowInsetsListener {
    public final int kind;
    public final LiveContainerFragment fragment;

    public LiveContainerListener(LiveContainerFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public void onActivityResult(Object value) {
        // kind is fixed at construction, so an instance with the wrong kind for its result type
        // throws ClassCastException at the cast.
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
    public androidx.core.view.WindowInsetsCompat onApplyWindowInsets(View v, androidx.core.view.WindowInsetsCompat insets) {
        return LiveContainerFragment.handleKeyboardInsets(this.fragment, v, insets);
    }
}
