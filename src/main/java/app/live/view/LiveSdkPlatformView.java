/*
 * Embeds a LiveSDK fragment in a FrameLayout that Flutter shows as a platform view. The
 * constructor builds the container and hooks the attach and layout listeners. attachSdkFragment
 * adds a host fragment to the activity, puts the host's view into the container and adds the SDK
 * fragment to the host's child manager. detachSdkFragment undoes that and clears the fragment
 * fields, and dispose runs it once and drops the plugin's references to this view.
 */
package app.live.view;

import app.live.capture.TabBarStyle;
import app.live.capture.PageRoute;
import app.live.capture.DisplayMode;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentTransaction;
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
    public final LiveBridgePlugin plugin;
    public boolean active;
    public boolean disposed;
    public LiveBridgePlugin.ContainerHostFragment hostFragment;
    public Fragment sdkFragment;
    public FragmentManager childFragmentManager;

    public LiveSdkPlatformView(LiveBridgePlugin plugin, Map creationParams) {
        this.plugin = plugin;
        this.creationParams = creationParams;
        this.viewId = LiveBridgePlugin.getLong("token", creationParams);
        Object activeValue = creationParams.get("active");
        // A missing or non-Boolean "active" entry counts as true; only an explicit false makes the
        // SDK fragment start hidden.
        this.active = !(activeValue instanceof Boolean) || (Boolean) activeValue;

        Activity activity = plugin.activity;
        if (activity == null) {
            throw new IllegalStateException("no_activity");
        }
        FrameLayout frameLayout = new FrameLayout(activity);
        container = frameLayout;
        frameLayout.setId(View.generateViewId());

        container.addOnAttachStateChangeListener(new AttachStateListener(0, this));
        container.addOnLayoutChangeListener(new LayoutChangeListener(this));
    }

    public final void attachSdkFragment() {
        // These guards make repeated calls harmless: nothing happens after dispose, once a
        // fragment exists, or before the container is in a window.
        if (disposed || sdkFragment != null || !container.isAttachedToWindow()) {
            return;
        }
        LiveBridgePlugin pluginLocal = plugin;
        Activity activity = pluginLocal.activity;
        if (!(activity instanceof FragmentActivity)) {
            return;
        }
        FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
        try {
            LiveBridgePlugin.ContainerHostFragment hostFragment = new LiveBridgePlugin.ContainerHostFragment();
            this.hostFragment = hostFragment;

            FragmentTransaction t = fragmentManager.beginTransaction();
            // The host is added by tag only, with no container id, so its view has to be inserted
            // into the container by hand below; the tag includes viewId.
            t.add(hostFragment, "zb_flutter_" + viewId);
            // Commit the transaction synchronously.
            t.commitNow();
            // requireView needs the host's view to exist, and the synchronous commit above ensures
            // it does; -1 for both sizes is MATCH_PARENT, so the host fills the container.
            container.addView(hostFragment.requireView(), new FrameLayout.LayoutParams(-1, -1));

            FragmentManager sdkChildFragmentManager = hostFragment.getChildFragmentManager();
            this.childFragmentManager = sdkChildFragmentManager;

            // "embedded" gives EMBEDDED and "fullScreen" gives FULL_SCREEN; any other value, or
            // none at all, keeps AUTOMATIC.
            DisplayMode mode = "embedded".equals(
                    LiveBridgePlugin.getString("secondaryPresentation", "", creationParams)
                ) ? DisplayMode.EMBEDDED
                : DisplayMode.AUTOMATIC;
            if ("fullScreen".equals(LiveBridgePlugin.getString("secondaryPresentation", "", creationParams))) {
                mode = DisplayMode.FULL_SCREEN;
            }

            // Page "recharge" maps to RECHARGE and anything else to HOME; embedMode "topTabs" maps
            // to TOP_TABS and anything else to BOTTOM_TABS.
            sdkFragment = LiveSDK.createFragment(
                pluginLocal.parseTheme(creationParams),
                "recharge".equals(LiveBridgePlugin.getString("page", "", creationParams)) ? PageRoute.RECHARGE : PageRoute.HOME,
                "topTabs".equals(LiveBridgePlugin.getString("embedMode", "", creationParams)) ? TabBarStyle.TOP_TABS : TabBarStyle.BOTTOM_TABS,
                mode
            );

            FragmentTransaction t2 = childFragmentManager.beginTransaction();
            // The SDK fragment goes into the host's root view, found by its id. An inactive view
            // adds it hidden in the same transaction, so it is never shown first.
            t2.add(hostFragment.requireView().getId(), sdkFragment, "business");
            if (!active) {
                t2.hide(sdkFragment);
            }
            t2.commitNow();
            container.requestLayout();
        } catch (Exception e) {
            // Any failure tears down the partial state and sends Flutter a viewError event; an
            // error during teardown is swallowed so the event still goes out.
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
     * Safe to call with nothing attached, because the fields are cleared and the views removed in
     * every case. The remove is skipped if the host is not added or its manager is destroyed, and
     * state loss is allowed so it still works after the activity saved its state.
     */
    public final void detachSdkFragment() {
        Fragment localHost = hostFragment;
        if (localHost != null && localHost.isAdded()) {
            FragmentManager fm = localHost.getParentFragmentManager();
            if (!fm.isDestroyed()) {
                FragmentTransaction t = fm.beginTransaction();
                t.remove(localHost);
                t.commitNowAllowingStateLoss();
            }
        }
        hostFragment = null;
        sdkFragment = null;
        childFragmentManager = null;
        container.removeAllViews();
    }

    @Override
    public final void dispose() {
        // The flag is set before teardown, so a second call returns at once and attachSdkFragment
        // stays blocked from then on.
        if (disposed) {
            return;
        }
        disposed = true;
        detachSdkFragment();

        LiveBridgePlugin p = plugin;
        // Only references that still point at this view are cleared, so a newer view registered on
        // the plugin is left as it is.
        if (p.containerView == this) {
            p.containerView = null;
        }
        // Boxing viewId lets equals compare it with the nullable Long token; a null token never
        // matches.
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
