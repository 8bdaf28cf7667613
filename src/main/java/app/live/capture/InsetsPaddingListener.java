/*
 * Keeps a view's content clear of system bars by padding it again each time window insets are
 * dispatched. The constructor captures the padding from before any insets, so each call adds the
 * current insets to that fixed base rather than to earlier results. The mode only chooses which
 * activity class the branch references; both branches pad the same way.
 */
package app.live.capture;

import android.view.View;

import com.zb.live.sdk.CustomerServiceActivity;
import com.zb.live.sdk.PayH5Activity;

import androidx.core.graphics.Insets;
import kotlin.jvm.internal.Intrinsics;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class InsetsPaddingListener implements OnApplyWindowInsetsListener {
    public final int $mode;
    public final int initPaddingLeft;
    public final int initPaddingTop;
    public final int initPaddingRight;
    public final int initPaddingBottom;

    /**
     * The arguments are the left, top, right and bottom padding, with the mode last.
     */
    public InsetsPaddingListener(int i, int i2, int i3, int i4, int i5) {
        this.$mode = i5;
        this.initPaddingLeft = i;
        this.initPaddingTop = i2;
        this.initPaddingRight = i3;
        this.initPaddingBottom = i4;
    }

    // Adds the left, top and right insets to the initial padding; the bottom padding stays as it was.
    @Override // androidx.core.view.OnApplyWindowInsetsListener
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
        switch (this.$mode) {
            case 0: {
                int flags = CustomerServiceActivity.flags;
                Intrinsics.checkNotNullParameter(view, "view");
                // Example: an initial padding of 16 on each side with insets of 0, 48, 0 and 24
                // gives a padding of 16, 64, 16 and 16. The 24 at the bottom is not used.
                Insets systemInsets = windowInsets.getInsets(135);
                Intrinsics.checkNotNullExpressionValue(systemInsets, "getInsets(...)");
                view.setPadding(this.initPaddingLeft + systemInsets.left, this.initPaddingTop + systemInsets.top, this.initPaddingRight + systemInsets.right, this.initPaddingBottom);
                // The insets are returned unconsumed, so they are still passed on to other views.
                return windowInsets;
            }
            default: {
                int flags = PayH5Activity.flags;
                Intrinsics.checkNotNullParameter(view, "view");
                Insets systemInsets = windowInsets.getInsets(135);
                Intrinsics.checkNotNullExpressionValue(systemInsets, "getInsets(...)");
                view.setPadding(this.initPaddingLeft + systemInsets.left, this.initPaddingTop + systemInsets.top, this.initPaddingRight + systemInsets.right, this.initPaddingBottom);
                return windowInsets;
            }
        }
    }
}
