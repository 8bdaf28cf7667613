package tasks;

import android.app.Activity;

import app.live.view.LiveBridgePlugin;
import app.live.view.LoginSession;

/**
 * Main-thread work of the Flutter plugin. Kind 28 (session, requestId): tells Dart that a login
 * assertion request is over. Kind 29 (plugin, activity): once the plugin has its activity, an
 * existing platform view gets its SDK fragment attached, if that activity is still current.
 */
public final class MainThreadTask implements Runnable {
  public final int kind;
  public final Object first;
  public final Object second;

  public MainThreadTask(int kind, Object first, Object second) {
    this.kind = kind;
    this.first = first;
    this.second = second;
  }

  @Override public void run() {
    if (kind == 28) {
      ((LoginSession) first).cancelRequest((String) second);
      return;
    }
    LiveBridgePlugin plugin = (LiveBridgePlugin) first;
    if (plugin.activity == (Activity) second && plugin.containerView != null) {
      plugin.containerView.attachSdkFragment();
    }
  }
}
