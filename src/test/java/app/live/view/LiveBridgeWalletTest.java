/*
 * Runs getWalletBalance end to end: the server gets an app and a wallet, the plugin is
 * initialized, and Dart's handler answers the SDK's login request with an assertion the server
 * issues. The test then waits for the balance reply and checks it matches the wallet set on the
 * server. The server and the domain override are released in finally, whether the wait succeeds or
 * not.
 */
package app.live.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import app.bridge.DomainPoolEnvironments;
import backend.BackendServer;
import live.room.RoomFeedTest;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** getWalletBalance from Dart: the SDK logs in with Dart's assertion and answers the stand-in's balance. */
@RunWith(RobolectricTestRunner.class)
public class LiveBridgeWalletTest {
  @Test public void balanceAfterLoginWithDartsAssertion() throws Exception {
    BackendServer backend = BackendServer.start(1);
    try {
      backend.registerApp("flutter-app", "flutter-secret");
      backend.setWallet("flutter-app", "host-1", 880, 5);
      RoomFeedTest.useBackend(backend);
      FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
      engine.getPlugins().add(new LiveBridgePlugin());
      MethodChannel dart = new MethodChannel(engine.getDartExecutor().getDartSide(), "zb_live_sdk/business");
      // Only requestLoginAssertion gets a map reply, an assertion the server issued for the same
      // app and user; other calls toward Dart get null.
      dart.setMethodCallHandler((call, result) -> result.success(call.method.equals("requestLoginAssertion")
          ? Map.of("appId", "flutter-app", "assertion", backend.issueAssertion("flutter-app", "host-1"), "expiresIn", 300)
          : null));
      // No result callback is given for initialize; the balance request made right after depends
      // on it having taken effect.
      dart.invokeMethod("initialize", Map.of("authGeneration", 1, "appId", "flutter-app", "hostUid", "host-1",
          "loginOrigin", "https://h5-sdk.example"));
      AtomicReference<Object> answer = new AtomicReference<>();
      dart.invokeMethod("getWalletBalance", null, new MethodChannel.Result() {
        @Override public void success(Object result) { answer.set(result); }
        @Override public void error(String code, String message, Object details) { answer.set("error:" + code); }
        @Override public void notImplemented() { answer.set("notImplemented"); }
      });
      // The reply comes back through the main looper, so the loop keeps idling it every 20 ms for
      // up to 20 seconds until an answer or an error arrives.
      long deadline = System.currentTimeMillis() + 20_000;
      while (answer.get() == null && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
      }
      // The values set as ints come back as Longs, so the expected map uses 880L and 5L.
      assertEquals(Map.of("diamond", 880L, "diamondDebt", 5L), answer.get());
    } finally {
      DomainPoolEnvironments.override(null);
      backend.close();
    }
  }
}
