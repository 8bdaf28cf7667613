/*
 * Turns the Dart side's reply to one login assertion request into a completion of its ResultSlot.
 * Each reply path completes the slot with either a LiveLoginAssertion or a
 * LoginAssertionException, which wakes the thread that is blocked in LoginSession.
 */
package app.live.view;

import io.flutter.plugin.common.MethodChannel;

import app.live.capture.LoginAssertionException;

import auth.models.LiveLoginAssertion;

import java.util.HashMap;
import java.util.Map;

/**
 * Receives the Dart side's reply to one login assertion request.
 */
public final class LoginAssertionResult implements MethodChannel.Result {
  public final LoginSession session;
  public final long generation;
  public final ResultSlot slot;

  public LoginAssertionResult(LoginSession session, long generation, ResultSlot slot) {
    this.session = session;
    this.generation = generation;
    this.slot = slot;
  }

  @Override
  public void success(Object arguments) {
    // A reply that arrives after the session was cancelled, or after its epoch moved past the
    // value recorded for this request, becomes an error instead of an assertion.
    if (session.cancelled || generation != session.epoch) {
      slot.complete(null, new LoginAssertionException(499, 400));
      return;
    }
    try {
      // A non-map reply, a missing expiresIn or a field of the wrong type throws here and is
      // reported as the generic error.
      Map<?, ?> response = (Map<?, ?>) arguments;
      slot.complete(
          new LiveLoginAssertion(
              (String) response.get("appId"),
              (String) response.get("assertion"),
              ((Number) response.get("expiresIn")).intValue(),
              1),
          null);
    } catch (Exception exception) {
      slot.complete(null, new LoginAssertionException(1001, 400));
    }
  }

  @Override
  public void error(String code, String message, Object detail) {
    Map<?, ?> values = detail instanceof Map ? (Map<?, ?>) detail : new HashMap<>();
    // The status and code are taken from the detail map when numeric, and default to 400 and 1001
    // otherwise; a cancelled code replaces the auth code but keeps the status.
    int status = values.get("httpStatus") instanceof Number
        ? ((Number) values.get("httpStatus")).intValue() : 400;
    int authCode = values.get("code") instanceof Number
        ? ((Number) values.get("code")).intValue() : 1001;
    slot.complete(
        null,
        new LoginAssertionException("cancelled".equals(code) ? 499 : authCode, status));
  }

  @Override
  public void notImplemented() {
    slot.complete(null, new LoginAssertionException(1001, 400));
  }
}
