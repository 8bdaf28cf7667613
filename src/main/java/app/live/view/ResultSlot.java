/*
 * Carries one assertion or error from the main thread to a thread waiting on the latch; the latch
 * count of one lets completion happen only once.
 */
package app.live.view;

import app.live.capture.LoginAssertionException;

import auth.models.LiveLoginAssertion;

import java.util.concurrent.CountDownLatch;

/** A completed-once bridge result for one authentication assertion request. */
public final class ResultSlot {
  public final CountDownLatch latch = new CountDownLatch(1);
  public LiveLoginAssertion result;
  public LoginAssertionException error;

  public synchronized void complete(LiveLoginAssertion result, LoginAssertionException error) {
    // Later completions are ignored, so the first result or error wins. The fields are written
    // before countDown, so an awaiting thread sees them.
    if (latch.getCount() == 0) {
      return;
    }
    this.result = result;
    this.error = error;
    latch.countDown();
  }
}
