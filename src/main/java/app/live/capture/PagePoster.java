package app.live.capture;

import android.view.View;

import functions.BiFunction;
import runtime.Checks;
import runtime.LambdaBase;
import com.zb.live.sdk.LiveContainerFragment;
import core.Unit;

/**
 * Posts page callbacks to the view's message queue, so they run later on the UI thread instead of
 * inside the caller.
 */
public final class PagePoster extends LambdaBase implements BiFunction {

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
        Checks.checkNotNullParameter(str, "page");
        // (flag, page) order selects DeferredPageUpdate kind 0, the screen-capture update.
        this.view.post(new DeferredPageUpdate(this.fragment, zBooleanValue, str));
        return Unit.INSTANCE;
    }

    private final Object postSecondaryPageRendered(Object obj, Object obj2) {
        String str = (String) obj;
        boolean zBooleanValue = ((Boolean) obj2).booleanValue();
        Checks.checkNotNullParameter(str, "page");
        // (page, flag) order selects DeferredPageUpdate kind 1, secondary page rendered.
        this.view.post(new DeferredPageUpdate(this.fragment, str, zBooleanValue));
        return Unit.INSTANCE;
    }

    @Override // functions.BiFunction
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                return postScreenCaptureUpdate(obj, obj2);
            default:
                return postSecondaryPageRendered(obj, obj2);
        }
    }
}
