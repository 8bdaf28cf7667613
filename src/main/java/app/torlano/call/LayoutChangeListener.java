/*
 * Watches the root's layout bounds and re-runs the local view layout only when its width or height
 * changes. A pure move with the same size is ignored.
 */
package app.torlano.call;

import android.view.View;
import android.widget.FrameLayout;

import com.zb.live.sdk.torlano.TorlanoCallActivity;

import runtime.IntRef;
import runtime.Intrinsics;

// Re-lays out the local view when the root's size changes.
public final class LayoutChangeListener implements View.OnLayoutChangeListener {

    public final TorlanoCallActivity activity;

    public final FrameLayout root;

    public final float density;

    public final IntRef safeTop;

    public LayoutChangeListener(float f, FrameLayout frameLayout, IntRef intRef, TorlanoCallActivity torlanoCallActivity) {
        this.activity = torlanoCallActivity;
        this.root = frameLayout;
        this.density = f;
        this.safeTop = intRef;
    }

    @Override
    public final void onLayoutChange(View view, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
        TorlanoCallLauncher companion = TorlanoCallActivity.Companion;
        TorlanoCallActivity callActivity = this.activity;
        Intrinsics.checkNotNullParameter(callActivity, "this$0");
        FrameLayout root = this.root;
        Intrinsics.checkNotNullParameter(root, "$root");
        IntRef safeTop = this.safeTop;
        Intrinsics.checkNotNullParameter(safeTop, "$safeTop");
        boolean z = true;
        // Width is right minus left, compared with old right minus old left. Height goes from
        // 0..2400 to 0..1800 at the same width triggers a relayout, while a shift from 0..1080 to
        // 100..1180 does not.
        if (i3 - i != i7 - i5) {
            z = false;
        }
        if (z && i4 - i2 == i8 - i6) {
            return;
        }
        // Uses the density and IntRef handed in at construction.
        TorlanoCallActivity.updateLocalViewLayout(this.density, root, this.safeTop, callActivity);
    }
}
