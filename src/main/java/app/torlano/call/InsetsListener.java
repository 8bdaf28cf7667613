/*
 * Window insets listener for the call root. On each insets change, it records the raw top inset in
 * the shared IntRef and rebuilds the activity's insets map in dp. It then re-lays out the local
 * view and pushes the map to the page when the bridge exists. Because the IntRef is written before
 * updateLocalViewLayout runs, that layout sees the new top value.
 */
package app.torlano.call;

import android.view.View;
import android.widget.FrameLayout;

import com.zb.live.sdk.torlano.TorlanoCallActivity;
import com.zb.live.web.LiveBridge;

import java.util.Map;

import collections.MapUtils;
import core.FileEntry;
import graphics.Insets;
import runtime.IntRef;
import runtime.Intrinsics;
import viewcompat.WindowInsetsCompat;
import viewcompat.WindowInsetsListener;

// Turns system bar and cutout insets into dp values, stores them on the
// activity and sends them to the page as "system_insets".
public final class InsetsListener implements WindowInsetsListener {

    /**
     * Top inset in pixels, shared by reference with the layout code.
     */
    public final IntRef topInsetRef;

    public final float density;

    public final FrameLayout root;

    public final TorlanoCallActivity activity;

    public InsetsListener(float f, FrameLayout frameLayout, IntRef intRef, TorlanoCallActivity torlanoCallActivity) {
        this.topInsetRef = intRef;
        this.activity = torlanoCallActivity;
        this.density = f;
        this.root = frameLayout;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat compat) {
        TorlanoCallLauncher companion = TorlanoCallActivity.Companion;
        Intrinsics.checkNotNullParameter(view, "<anonymous parameter 0>");
        Insets insets = compat.mImpl.getInsets(135);
        Intrinsics.checkNotNullExpressionValue(insets, "getInsets(...)");
        // Kept in raw pixels, while the map below is in dp.
        this.topInsetRef.element = insets.top;
        // Each side is divided by density and truncated. A 63 px top at density 2.625 gives 24 dp,
        // and 10 px at density 3.0 gives 3.
        Map mapOfPairs = MapUtils.mapOfPairs(new FileEntry[]{new FileEntry("top", Integer.valueOf((int) (insets.top / this.density))), new FileEntry("right", Integer.valueOf((int) (insets.right / this.density))), new FileEntry("bottom", Integer.valueOf((int) (insets.bottom / this.density))), new FileEntry("left", Integer.valueOf((int) (insets.left / this.density)))});
        this.activity.insets = mapOfPairs;
        TorlanoCallActivity.updateLocalViewLayout(this.density, this.root, this.topInsetRef, this.activity);
        LiveBridge liveBridge = this.activity.bridge;
        // Without a bridge the map is only stored; CallWebViewClient sends the stored map when the
        // page finishes loading.
        if (liveBridge != null) {
            liveBridge.emitEvent("system_insets", (Map) this.activity.insets);
        }
        // The insets are returned unchanged, so they are passed on rather than consumed.
        return compat;
    }
}
