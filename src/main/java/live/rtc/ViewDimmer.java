/*
 * Dims a TextureView with the shared DimEffects effect while a video reason or a remote reason
 * asks for it. Per-view DimState lives in a WeakHashMap, so entries do not keep their views alive.
 * Below API 31 the call does nothing.
 */
package live.rtc;

import android.os.Build;
import android.view.TextureView;

import java.util.WeakHashMap;

public abstract class ViewDimmer {

    public static final WeakHashMap dimStates;

    static {
        dimStates = new WeakHashMap();
    }

    public static void setDimmed(TextureView view, boolean dimmed, boolean forVideo) {
        DimState dimstate;
        if (Build.VERSION.SDK_INT >= 31) {
            WeakHashMap states = ViewDimmer.dimStates;
            dimstate = (DimState) states.get(view);
            if (dimstate == null) {
                // Undimming a view that has no state returns at once, so no map entry is created.
                if (!dimmed) {
                    return;
                }
                dimstate = new DimState();
                dimstate.dimmedForVideo = false;
                dimstate.dimmedForRemote = false;
                states.put(view, dimstate);
            }
            boolean wasDimmed = dimstate.isDimmed();
            if (forVideo) {
                dimstate.dimmedForVideo = dimmed;
            } else {
                dimstate.dimmedForRemote = dimmed;
            }
            // The effect is set or removed only when the combined state flips; for example, a view
            // already dimmed for video that is also dimmed for remote shows no change.
            if (dimstate.isDimmed() != wasDimmed) {
                view.setRenderEffect(dimstate.isDimmed() ? DimEffects.dimEffect : null);
            }
            // The entry is removed once both reasons are clear, so the map holds only views that
            // are currently dimmed.
            if (!dimstate.isDimmed()) {
                ViewDimmer.dimStates.remove(view);
            }
        }
    }
}
