/*
 * Wraps one recharge retry as a Runnable so it can be posted with a delay; run passes the stored
 * token, result and deadline back to retryRecharge unchanged.
 */
package app.chatroom;

import app.live.view.LiveBridgePlugin;

import io.flutter.plugin.common.MethodChannel;

/** One more attempt of LiveBridgePlugin.retryRecharge, posted 100 ms after the last one. */
public final class RechargeRetry implements Runnable {
  public final LiveBridgePlugin plugin;
  public final Long token;
  public final MethodChannel.Result result;
  public final long deadline;

  public RechargeRetry(LiveBridgePlugin plugin, Long token, MethodChannel.Result result, long deadline) {
    this.plugin = plugin;
    this.token = token;
    this.result = result;
    this.deadline = deadline;
  }

  @Override public void run() {
    plugin.retryRecharge(token, result, deadline);
  }
}
