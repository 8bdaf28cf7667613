/*
 * Shows the secondary dialog and starts moving the live gesture surface into it when invoked with
 * kind 0. It proceeds only if the fragment is added, its views are ready and the surface is still
 * a child of the captured parent. Otherwise, or if any step throws, it calls
 * restoreSurfaceToFragment(false). On success it styles the dialog window with transparent bars
 * themed by containerTheme, shows the dialog and records where the surface came from. It then
 * hands a SecondaryPresentLambda to the overlay controller's runWithTimeout, which performs the
 * move. Other kinds throw IllegalArgumentException.
 */
package app.live.capture;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import android.graphics.drawable.ColorDrawable;
import android.media.MediaFormat;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;

import com.zb.live.sdk.LiveContainerFragment;
import com.zb.live.sdk.LiveTheme;
import com.zb.live.web.LiveGestureFrameLayout;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import app.logging.BridgeLogger;

public final class ShowSecondaryDialogLambda extends Lambda implements Function0 {
    private final int kind;

    /**
     * For kind 0, first is the fragment, second the surface, third its current parent, fourth the
     * dialog, fifth the overlay controller, sixth the target frame and seventh the page name.
     */
    public final Object first;

    public final Object second;

    public final Object third;
    public final Object fourth;
    public final Object fifth;
    public final Object sixth;
    public final Object seventh;

    public ShowSecondaryDialogLambda(Object obj, Object obj2, Object obj3, Object obj4, Object obj5, Object obj6, Object obj7, int i) {
        super(0);
        this.kind = i;
        this.first = obj;
        this.second = obj2;
        this.third = obj3;
        this.fourth = obj4;
        this.fifth = obj5;
        this.sixth = obj6;
        this.seventh = obj7;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                LoadingDialog secondaryDialog = (LoadingDialog) this.fourth;
                ViewGroup viewGroup = (ViewGroup) this.third;
                View surface = (LiveGestureFrameLayout) this.second;
                LiveContainerFragment liveContainerFragment = (LiveContainerFragment) this.first;
                // The parent check catches a surface that was moved or detached after this lambda
                // was built.
                if (liveContainerFragment.isAdded() && liveContainerFragment.viewsReady && surface.getParent() == viewGroup) {
                    try {
                        liveContainerFragment.secondaryDialog = secondaryDialog;
                        Window window = secondaryDialog.getWindow();
                        // A null window skips all window styling, but the dialog is still shown.
                        if (window != null) {
                            WindowCompat.setDecorFitsSystemWindows(window, false);
                            window.clearFlags(2);
                            window.setWindowAnimations(0);
                            window.setSoftInputMode(48);
                            window.setBackgroundDrawable(new ColorDrawable(0));
                            window.setLayout(-1, -1);
                            window.setStatusBarColor(0);
                            window.setNavigationBarColor(0);
                            window.getDecorView();
                            WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(window, window.getDecorView());
                            LiveTheme liveTheme = liveContainerFragment.containerTheme;
                            // An unset containerTheme throws here, inside the try, so it ends in
                            // the catch below and a restore.
                            if (liveTheme == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("containerTheme");
                                throw null;
                            }
                            // Light bar icons are requested only for the LIGHT theme; every other
                            // theme gets dark icons.
                            boolean z = liveTheme == LiveTheme.LIGHT;
                            insetsController.setAppearanceLightStatusBars(z);
                            insetsController.setAppearanceLightNavigationBars(z);
                        }
                        secondaryDialog.show();
                        // Parent, index and layout params are captured while the surface is still
                        // in its original parent, since SecondaryPresentLambda removes it from
                        // there and the index is gone after that.
                        liveContainerFragment.originalSurfaceParent = viewGroup;
                        liveContainerFragment.originalSurfaceIndex = viewGroup.indexOfChild(surface);
                        liveContainerFragment.originalSurfaceLayoutParams = surface.getLayoutParams();
                        liveContainerFragment.secondaryPresented = true;
                        SecondaryPresentLambda presentLambda = new SecondaryPresentLambda(viewGroup, (LiveGestureFrameLayout) this.second, (FrameLayout) this.sixth, liveContainerFragment, (String) this.seventh, 0);
                        SnapshotOverlayController transition = (SnapshotOverlayController) this.fifth;
                        // The overlay's current generation, a ReadyListener and the present lambda
                        // go to runWithTimeout, which decides when the lambda runs.
                        transition.runWithTimeout(transition.generation, new ReadyListener(transition, 1), presentLambda);
                    } catch (Throwable th) {
                        // Any throwable, errors included, is logged and leads to the same restore
                        // as the failed-precondition branch.
                        BridgeLogger.error("LiveContainerFragment", "secondary full-screen presentation failed", th);
                        liveContainerFragment.restoreSurfaceToFragment(false);
                    }
                } else {
                    liveContainerFragment.restoreSurfaceToFragment(false);
                }
                break;
            }
            default:
                // The other kind (an otaliastudios Transcoder pipeline builder) is in SecondaryDialogLibraryLambdas.
                throw new IllegalArgumentException("Unknown kind " + this.kind);
        }
        return Unit.INSTANCE;
    }
}
