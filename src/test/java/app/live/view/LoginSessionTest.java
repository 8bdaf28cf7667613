/*
 * LoginSession asks Dart for a login assertion over the business channel and blocks its calling
 * thread until Dart answers, fails, or the wait runs out. Each request runs on a worker thread
 * while the test thread keeps idling the main looper, because the channel replies are delivered
 * there. Outcomes are either the assertion object or a LoginAssertionException whose expected code
 * tells the cases apart: 1001 for an unusable reply, 499 for a Dart error, 1005 with actual 503
 * for no answer. A call made on the main thread is refused.
 */
package app.live.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import app.live.capture.LoginAssertionException;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Login assertions asked of Dart: a good reply, a bad one, a Dart error, no answer, the main-thread refusal. */
@RunWith(RobolectricTestRunner.class)
public class LoginSessionTest {
  private final DartExecutor engine = new DartExecutor();
  private final LoginSession session = new LoginSession(new MethodChannel(engine, "zb_live_sdk/business"), 1L);

  private Object requestWhileDartAnswers(MethodChannel.MethodCallHandler dart) throws InterruptedException {
    // The Dart-side handler is installed before the request starts, so the first call already
    // reaches it.
    new MethodChannel(engine.getDartSide(), "zb_live_sdk/business").setMethodCallHandler(dart);
    AtomicReference<Object> outcome = new AtomicReference<>();
    // A worker thread is needed because the session refuses the main thread; the loop idles the
    // main looper every 10 ms so the channel's messages and replies reach the blocked request.
    Thread caller = new Thread(() -> {
      try {
        outcome.set(session.requestLoginAssertion("https://h5.example"));
      } catch (LoginAssertionException e) {
        outcome.set(e);
      }
    });
    caller.start();
    while (caller.isAlive()) {
      Shadows.shadowOf(Looper.getMainLooper()).idle();
      caller.join(10);
    }
    return outcome.get();
  }

  private static int code(Object outcome) {
    // Casts the outcome; a successful assertion here would throw ClassCastException and fail the
    // test.
    return ((LoginAssertionException) outcome).expected;
  }

  @Test public void dartReplyBecomesTheAssertion() throws Exception {
    Object outcome = requestWhileDartAnswers((call, result) -> {
      if (call.method.equals("requestLoginAssertion")) {
        assertEquals("https://h5.example", call.argument("origin"));
        result.success(Map.of("appId", "app", "assertion", "signed", "expiresIn", 60));
      } else {
        result.success(null);
      }
    });
    assertNotNull((auth.models.LiveLoginAssertion) outcome);
  }

  @Test public void badReplyIs1001AndDartCancelIs499() throws Exception {
    // A map without the assertion fields, a Dart error and notImplemented give 1001, 499 and 1001
    // in turn.
    assertEquals(1001, code(requestWhileDartAnswers((call, result) -> result.success(Map.of("appId", "app")))));
    assertEquals(499, code(requestWhileDartAnswers((call, result) -> result.error("cancelled", "user closed", null))));
    assertEquals(1001, code(requestWhileDartAnswers((call, result) -> result.notImplemented())));
  }

  @Test public void unansweredRequestTimesOutWith1005() throws Exception {
    List<String> asked = new ArrayList<>();
    long start = System.nanoTime();
    // The handler records the call but never answers it, leaving the request pending.
    Object outcome = requestWhileDartAnswers((call, result) -> asked.add(call.method));
    assertEquals(1005, code(outcome));
    assertEquals(503, ((LoginAssertionException) outcome).actual);
    // The session waits at least 12 seconds before giving up.
    assertTrue(System.nanoTime() - start >= TimeUnit.SECONDS.toNanos(12));
    // After timing out the session sends cancelLoginAssertion; idling delivers it to the handler
    // so it can be checked.
    Shadows.shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Arrays.asList("requestLoginAssertion", "cancelLoginAssertion"), asked);
  }

  @Test(expected = LoginAssertionException.class)
  public void mainThreadCallIsRefused() {
    session.requestLoginAssertion("https://h5.example");
  }
}
