package app.chatroom;

import app.live.capture.LoginAssertionException;
import app.live.view.LoginAssertionResult;
import app.live.view.LoginSession;
import app.live.view.ResultSlot;

import java.util.HashMap;

/**
 * Asks Dart, on the main thread, for a login assertion. A request whose session was cancelled or
 * whose epoch is stale fails at once with 499; the reply goes to the waiting slot.
 */
public final class AssertionRequest implements Runnable {
  public final LoginSession session;
  public final long epoch;
  public final ResultSlot slot;
  public final String requestId;
  public final String origin;

  public AssertionRequest(LoginSession session, long epoch, ResultSlot slot, String requestId, String origin) {
    this.session = session;
    this.epoch = epoch;
    this.slot = slot;
    this.requestId = requestId;
    this.origin = origin;
  }

  @Override public void run() {
    if (session.cancelled || epoch != session.epoch) {
      slot.complete(null, new LoginAssertionException(499, 400));
      return;
    }
    HashMap<String, Object> params = new HashMap<>();
    params.put("requestId", requestId);
    params.put("origin", origin);
    session.channel.invokeMethod("requestLoginAssertion", params, new LoginAssertionResult(session, epoch, slot));
  }
}
