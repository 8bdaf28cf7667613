package app.live.capture;

import auth.models.LiveLoginAssertion;

/**
 * Supplies a short-lived login assertion for the given login origin ({@code
 * LiveConfig.loginAssertionProvider}). AuthManager calls it off the main thread and exchanges the
 * assertion for a session; LoginSession answers it through the Flutter login channel. Failures are
 * thrown as {@link LoginAssertionException}.
 */
public interface AssertionSource {
  LiveLoginAssertion requestLoginAssertion(String origin);
}
