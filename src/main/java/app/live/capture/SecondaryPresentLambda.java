/*
 * Holds five captured values and a kind selector. Invoked with kind 0, it finishes presenting the
 * secondary full-screen page. It moves the gesture surface from its current parent into the target
 * frame and clears the in-flight flag. It then updates the fragment's host visibility, surface and
 * lifecycle state, logs the page name and completes preparation. Any other kind throws
 * IllegalArgumentException.
 */
package app.live.capture;

import android.media.MediaFormat;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import kotlin.jvm.internal.Lambda;

import com.zb.live.sdk.LiveContainerFragment;
import com.zb.live.web.LiveGestureFrameLayout;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import app.logging.BridgeLogger;

import androidx.core.view.ViewCompat;

import java.util.WeakHashMap;

public final class SecondaryPresentLambda extends Lambda implements Function0 {
    private final int kind;

    /**
     * For kind 0, first is the surface's current parent, second the surface, third the target
     * frame, fourth the fragment and fifth the page name.
     */
    public final Object first;

    public final Object second;

    public final Object third;
    public final Object fourth;
    public final Object fifth;

    public SecondaryPresentLambda(Object obj, Object obj2, Object obj3, Object obj4, Object obj5, int i) {
        super(0);
        this.kind = i;
        this.first = obj;
        this.second = obj2;
        this.third = obj3;
        this.fourth = obj4;
        this.fifth = obj5;
    }

    @Override
    public final Object invoke() {
        int i = this.kind;
        Object obj = this.fifth;
        Object obj2 = this.fourth;
        Object obj3 = this.third;
        Object obj4 = this.second;
        Object obj5 = this.first;
        switch (i) {
            case 0: {
                ViewGroup viewGroup = (ViewGroup) obj5;
                LiveGestureFrameLayout liveGestureFrameLayout = (LiveGestureFrameLayout) obj4;
                // The surface must leave its old parent before addView, since a view can have only
                // one parent.
                viewGroup.removeView(liveGestureFrameLayout);
                FrameLayout frameLayout = (FrameLayout) obj3;
                // Index 0 places the surface below any other children already in the frame.
                frameLayout.addView(liveGestureFrameLayout, 0, new FrameLayout.LayoutParams(-1, -1));
                LiveContainerFragment liveContainerFragment = (LiveContainerFragment) obj2;
                liveContainerFragment.secondaryTransitionInFlight = false;
                // Insets are requested again because the surface now has a different parent.
                ViewCompat.requestApplyInsets(liveGestureFrameLayout);
                liveContainerFragment.syncHostVisibility();
                liveContainerFragment.recoverSurfaceAfterWindowMove();
                liveContainerFragment.notifySecondaryLifecycle(SecondaryCallbackInvoker.DID_ENTER);
                BridgeLogger.info("LiveContainerFragment", "secondary full-screen presented page=".concat((String) obj));
                liveContainerFragment.completeSecondaryPreparation(true);
                // If secondaryEntryPainted is already set when the move finishes,
                // onSecondaryPageRendered runs now with the stored screenCapturePage and
                // screenCaptureRoomVisible values.
                if (liveContainerFragment.secondaryEntryPainted) {
                    liveContainerFragment.onSecondaryPageRendered(liveContainerFragment.screenCapturePage, liveContainerFragment.screenCaptureRoomVisible);
                }
                break;
            }
            default:
                // The other kind (an otaliastudios Transcoder pipeline builder) is in SecondaryPresentLibraryLambdas.
                throw new IllegalArgumentException("Unknown kind " + this.kind);
        }
        return Unit.INSTANCE;
    }
}
