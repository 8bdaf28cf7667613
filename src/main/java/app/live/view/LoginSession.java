/*
 * Lets SDK worker threads get login assertions from Dart synchronously. requestLoginAssertion
 * registers a ResultSlot under a random id, posts the request to the main thread and blocks for up
 * to 12 seconds until a LoginAssertionResult completes the slot. The epoch counter ties each reply
 * to the moment it was requested: cancelAll bumps it, fails every pending slot and asks Dart to
 * cancel each request. The plugin sets cancelled, which rejects every later request.
 */
package app.live.view;

import io.flutter.plugin.common.MethodChannel;

import app.chatroom.AssertionRequest;

import app.live.capture.AssertionSource;
import app.live.capture.LoginAssertionException;

import auth.models.LiveLoginAssertion;

import tasks.MainThreadTask;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/** Owns one Flutter-login epoch and correlates native assertion requests. */
public final class LoginSession implements AssertionSource {
  public final long generation;
  public volatile long epoch;
  public volatile boolean cancelled;
  public final MethodChannel channel;
  public final Handler handler = new Handler(Looper.getMainLooper());
  public final ConcurrentHashMap<String, ResultSlot> pending = new ConcurrentHashMap<>();

  public LoginSession(MethodChannel channel, long generation) {
    this.channel = channel;
    this.generation = generation;
  }

  public void cancelAll() {
    // Bumping the epoch first makes replies that are still on their way to earlier requests count
    // as stale.
    epoch += 1;
    for (Map.Entry<String, ResultSlot> entry : pending.entrySet()) {
      entry.getValue().complete(null, new LoginAssertionException(499, 400));
      cancelRequest(entry.getKey());
    }
    pending.clear();
  }

  public void cancelRequest(String requestId) {
    HashMap<String, Object> params = new HashMap<>();
    params.put("requestId", requestId);
    channel.invokeMethod("cancelLoginAssertion", params, null);
  }

  @Override
  public LiveLoginAssertion requestLoginAssertion(String origin) {
    // Calling on the main thread is refused, because the reply arrives on the main looper and
    // waiting there would block it until the timeout.
    if (cancelled || Looper.myLooper() == Looper.getMainLooper()) {
      throw new LoginAssertionException(499, 400);
    }

    long requestEpoch = epoch;
    String requestId = UUID.randomUUID().toString();
    ResultSlot slot = new ResultSlot();
    pending.put(requestId, slot);

    handler.post(
        new AssertionRequest(this, requestEpoch, slot, requestId, origin));

    try {
      if (!slot.latch.await(12L, TimeUnit.SECONDS)) {
        throw new LoginAssertionException(1005, 503);
      }
      if (slot.error != null) {
        throw slot.error;
      }
      // Checked after the wait because cancelAll may have bumped the epoch after a valid reply was
      // stored.
      if (cancelled || requestEpoch != epoch) {
        throw new LoginAssertionException(499, 400);
      }
      return slot.result;
    } catch (InterruptedException exception) {
      Thread.currentThread().interrupt();
      throw new LoginAssertionException(499, 400);
    } finally {
      // Completing again is a no-op if a reply already arrived. It unblocks nothing, but it makes
      // any late reply for this id get ignored.
      slot.complete(null, new LoginAssertionException(499, 400));
      pending.remove(requestId);
      handler.post(
          new MainThreadTask(28, this, requestId));
    }
  }
}
