/*
 * Builds the platform view for the container view type. It returns the real SDK host view only
 * when the creation token matches both the plugin's pending token and its current token; otherwise
 * it returns an empty FrameLayout placeholder.
 */
package app.live.view;

import android.content.Context;
import android.widget.FrameLayout;

import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

/** Creates the token-scoped host view or an empty placeholder view. */
public final class ContainerViewFactory extends PlatformViewFactory {
  public final LiveBridgePlugin plugin;

  public ContainerViewFactory(LiveBridgePlugin plugin) {
    super(io.flutter.plugin.common.StandardMessageCodec.INSTANCE);
    this.plugin = plugin;
  }

  @Override
  public PlatformView create(Context context, int viewId, Object arguments) {
    Map<?, ?> params = (Map<?, ?>) arguments;
    Long viewToken = LiveBridgePlugin.getLong("token", params);
    if (viewToken != null && viewToken.equals(plugin.pendingToken) && viewToken.equals(plugin.token)) {
      // Clearing pendingToken makes the match one-shot, so a second create call with the same
      // token gets a placeholder.
      plugin.pendingToken = null;
      LiveSdkPlatformView view = new LiveSdkPlatformView(plugin, params);
      plugin.containerView = view;
      view.attachSdkFragment();
      return view;
    }
    return new PlaceholderView(new FrameLayout(plugin.appContext));
  }
}
