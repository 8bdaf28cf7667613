package app.live.view;

import app.live.capture.TabBarStyle;
import app.live.capture.PageRoute;
import app.live.capture.DisplayMode;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.BackStackRecord;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zb.live.sdk.LiveSDK;

import io.flutter.plugin.platform.PlatformView;

import java.util.HashMap;
import java.util.Map;

/**
 * Flutter platform view that hosts a LiveSDK fragment inside a native container.
 */
public final class LiveSdkPlatformView implements PlatformView {
    public final long viewId;
    public final FrameLayout container;

    public final Map creationParams;
    public final LiveViewFactory plugin;
    public boolean active;
    public boolean disposed;
    public LiveViewFactory.SdkHostFragment hostFragment;
    public Fragment sdkFragment;
    public FragmentManager childFragmentManager;

    public LiveSdkPlatformView(LiveViewFactory plugin, Map creationParams) {
        this.plugin = plugin;
        this.creationParams = creationParams;
        // The "token" parameter becomes viewId. It later names the host fragment's tag and is
        // matched against the plugin's token on dispose.
        this.viewId = LiveViewFactory.getLong("token", creationParams);
        Object activeValue = creationParams.get("active");
        // A missing or non-Boolean "active" counts as true.
        this.active = !(activeValue instanceof Boolean) || (Boolean) activeValue;

        Activity activity = plugin.activity;
        if (activity == null) {
            // Construction fails without an activity, because the container view needs a context.
            throw new IllegalStateException("no_activity");
        }
        FrameLayout frameLayout = new FrameLayout(activity);
        container = frameLayout;
        frameLayout.setId(View.generateViewId());

        // Attaching to a window posts the deferred work that can later call attachSdkFragment.
        container.addOnAttachStateChangeListener(new AttachStateListener(0, this));
        // Size changes also post deferred work, so the fragment is reconsidered after relayout.
        container.addOnLayoutChangeListener(new LayoutChangeListener(this));
    }

    public final void attachSdkFragment() {
        // This runs at most once per live container. It does nothing after dispose, while a
        // fragment exists, or before the container is on screen.
        if (disposed || sdkFragment != null || !container.isAttachedToWindow()) {
            return;
        }
        LiveViewFactory pluginLocal = plugin;
        Activity activity = pluginLocal.activity;
        // Fragment transactions need a FragmentActivity. Any other activity silently leaves the
        // container empty.
        if (!(activity instanceof FragmentActivity)) {
            return;
        }
        FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
        try {
            LiveViewFactory.SdkHostFragment hostFragment = new LiveViewFactory.SdkHostFragment();
            this.hostFragment = hostFragment;

            BackStackRecord t = new BackStackRecord(fragmentManager);
            // The viewId in the tag keeps host fragments of different platform views apart in the
            // activity's manager.
            t.doAddOp(0, hostFragment, "zb_flutter_" + viewId, 1);
            if (t.g) {
                throw new IllegalStateException("This transaction is already being added to the back stack");
            }
            // Commit the transaction synchronously.
            t.p.A(t, false);
            // requireView throws unless the host already has a view, so the synchronous commit
            // above must come first.
            container.addView(hostFragment.requireView(), new FrameLayout.LayoutParams(-1, -1));

            FragmentManager sdkChildFragmentManager = hostFragment.getChildFragmentManager();
            this.childFragmentManager = sdkChildFragmentManager;

            // "embedded" gives EMBEDDED and "fullScreen" gives FULL_SCREEN. Anything else,
            // including a missing value, gives AUTOMATIC.
            DisplayMode mode = "embedded".equals(
                    LiveViewFactory.getString("secondaryPresentation", "", creationParams)
                ) ? DisplayMode.EMBEDDED
                : DisplayMode.AUTOMATIC;
            if ("fullScreen".equals(LiveViewFactory.getString("secondaryPresentation", "", creationParams))) {
                mode = DisplayMode.FULL_SCREEN;
            }

            sdkFragment = LiveSDK.createFragment(
                pluginLocal.parseTheme(creationParams),
                "recharge".equals(LiveViewFactory.getString("page", "", creationParams)) ? PageRoute.RECHARGE : PageRoute.HOME,
                "topTabs".equals(LiveViewFactory.getString("embedMode", "", creationParams)) ? TabBarStyle.TOP_TABS : TabBarStyle.BOTTOM_TABS,
                mode
            );

            BackStackRecord t2 = new BackStackRecord(childFragmentManager);
            // The SDK fragment goes into the host fragment's own view, using that view's id as the
            // container.
            t2.doAddOp(hostFragment.requireView().getId(), sdkFragment, "business", 1);
            if (!active) {
                t2.g(sdkFragment);
            }
            if (t2.g) {
                throw new IllegalStateException("This transaction is already being added to the back stack");
            }
            t2.p.A(t2, false);
            container.requestLayout();
        } catch (Exception e) {
            try {
                detachSdkFragment();
            } catch (Exception ignored) {
            }

            HashMap<String, Object> payload = new HashMap<>();
            payload.put("code", "native_view_error");
            payload.put("message", "Unable to attach native SDK container");
            pluginLocal.sendEvent("viewError", payload);
        }
    }

    /**
     * Host removal runs only while the host is added. The fields and child views are cleared in
     * every case, so a later attach starts fresh.
     */
    public final void detachSdkFragment() {
        Fragment localHost = hostFragment;
        if (localHost != null && localHost.isAdded()) {
            FragmentManager fm = localHost.getParentFragmentManager();
            if (!fm.J) {
                BackStackRecord t = new BackStackRecord(fm);
                t.h(localHost);
                if (t.g) {
                    throw new IllegalStateException("This transaction is already being added to the back stack");
                }
                t.p.A(t, true);
            }
        }
        hostFragment = null;
        sdkFragment = null;
        childFragmentManager = null;
        container.removeAllViews();
    }

    @Override
    public final void dispose() {
        // Repeated dispose calls return immediately.
        if (disposed) {
            return;
        }
        disposed = true;
        detachSdkFragment();

        LiveViewFactory p = plugin;
        // Only references that still point at this view are cleared, so a newer view registered
        // with the plugin keeps them.
        if (p.containerView == this) {
            p.containerView = null;
        }
        // A null plugin token never equals viewId, so nothing is cleared in that case.
        if (Long.valueOf(viewId).equals(p.token)) {
            p.token = null;
            p.pendingToken = null;
        }
    }

    @Override
    public final View getView() {
        return container;
    }
}
