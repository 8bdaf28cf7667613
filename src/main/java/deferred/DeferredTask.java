package deferred;

import app.live.view.AttachStateListener;
import app.live.view.LiveBridgePlugin;
import app.live.view.LiveSdkPlatformView;

/**
 * Work posted for later by the Flutter plugin and its platform view. Kind 3 (plugin): the container
 * activity is really gone, so the held open call succeeds. Kind 4 (view): the view was resized, so
 * the SDK fragment is attached if it is not yet. Kind 5 (attach listener): the view reached a
 * window, so the same attach is tried.
 */
public final class DeferredTask implements Runnable {
  public final int kind;
  public final Object target;

  public DeferredTask(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  @Override public void run() {
    switch (kind) {
      case 3 -> ((LiveBridgePlugin) target).finishPendingOpen(null);
      case 4 -> ((LiveSdkPlatformView) target).attachSdkFragment();
      default -> ((LiveSdkPlatformView) ((AttachStateListener) target).target).attachSdkFragment();
    }
  }
}
