/*
 * Receives a page name and a flag and posts a DeferredPageUpdate onto a view, so the fragment is
 * updated later on the UI thread. Kind 0 posts the screen-capture update and any other kind posts
 * the secondary-page callback. postPage gives the bridge a typed entry point into invoke.
 */
package app.live.capture;

import android.view.View;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import com.zb.live.sdk.LiveContainerFragment;
import kotlin.Unit;

public final class PagePoster extends Lambda implements Function2 {

    /**
     * 0 selects the screen-capture update and any other value selects the secondary-page callback.
     */
    public final int kind;

    public final View view;

    public final LiveContainerFragment fragment;

    public PagePoster(View view, LiveContainerFragment liveContainerFragment, int i) {
        super(2);
        this.kind = i;
        this.view = view;
        this.fragment = liveContainerFragment;
    }

    private final Object postScreenCaptureUpdate(Object obj, Object obj2) {
        String str = (String) obj;
        boolean zBooleanValue = ((Boolean) obj2).booleanValue();
        Intrinsics.checkNotNullParameter(str, "page");
        // The flag-before-page constructor gives DeferredPageUpdate kind 0, and View.post queues
        // it to run on the UI thread after this call returns.
        this.view.post(new DeferredPageUpdate(this.fragment, zBooleanValue, str));
        return Unit.INSTANCE;
    }

    private final Object postSecondaryPageRendered(Object obj, Object obj2) {
        String str = (String) obj;
        boolean zBooleanValue = ((Boolean) obj2).booleanValue();
        Intrinsics.checkNotNullParameter(str, "page");
        // The page-before-flag constructor gives kind 1, which calls onSecondaryPageRendered if
        // the fragment is still live.
        this.view.post(new DeferredPageUpdate(this.fragment, str, zBooleanValue));
        return Unit.INSTANCE;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                return postScreenCaptureUpdate(obj, obj2);
            default:
                return postSecondaryPageRendered(obj, obj2);
        }
    }

    /** The bridge's form of invoke: the page and its flag (room visible, or painted). */
    public final void postPage(String page, boolean flag) {
        invoke(page, flag);
    }
}
