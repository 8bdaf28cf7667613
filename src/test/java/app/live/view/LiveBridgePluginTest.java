/*
 * Checks the plugin's answers on a bare engine with no activity attached and no successful
 * initialize, recording each reply in order. Before initialize, open, prepareView and
 * getWalletBalance are refused, an initialize with only appId fails, handleBack answers false,
 * close and disposeView answer null, and an unknown method is notImplemented. The second test
 * checks inspectContainer's state without a container and that a view for a token never prepared
 * is only a placeholder.
 */
package app.live.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The business channel's refusals before initialize, and the view factory's placeholder. */
@RunWith(RobolectricTestRunner.class)
public class LiveBridgePluginTest {
  /**
   * An error becomes "error:<code>", so the whole reply sequence is compared as one list.
   */
  private final List<Object> replies = new ArrayList<>();
  private final FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
  private final MethodChannel dart =
      new MethodChannel(engine.getDartExecutor().getDartSide(), "zb_live_sdk/business");

  private void call(String method, Object args) {
    dart.invokeMethod(method, args, new MethodChannel.Result() {
      @Override public void success(Object result) { replies.add(result); }
      @Override public void error(String code, String message, Object details) { replies.add("error:" + code); }
      @Override public void notImplemented() { replies.add("notImplemented"); }
    });
  }

  @Test public void refusesCallsBeforeInitialize() {
    engine.getPlugins().add(new LiveBridgePlugin());
    call("open", Map.of("token", 1L));
    call("prepareView", Map.of("token", 1L));
    call("getWalletBalance", null);
    // Missing authGeneration, hostUid and loginOrigin, initialize fails with native_error instead
    // of succeeding, so the plugin stays uninitialized.
    call("initialize", Map.of("appId", "a"));
    // These three still answer without initialize: back reports not handled, close and dispose
    // succeed with null.
    call("handleBack", Map.of("token", 1L));
    call("close", Map.of("token", 1L));
    call("disposeView", Map.of("token", 1L));
    call("louder", null);
    assertEquals(Arrays.asList("error:not_initialized", "error:not_initialized", "error:not_initialized",
        "error:native_error", false, null, null, "notImplemented"), replies);
  }

  @Test public void inspectWithoutContainerAndUnpreparedViewIsPlaceholder() {
    engine.getPlugins().add(new LiveBridgePlugin());
    call("inspectContainer", null);
    Map<?, ?> state = (Map<?, ?>) replies.get(0);
    assertEquals(false, state.get("attached"));
    assertEquals(false, state.get("documentReady"));
    // Token 5 was never prepared with prepareView, so the factory hands back a placeholder instead
    // of hosting the SDK.
    PlatformView view = engine.getPlatformViewRegistry().createView(RuntimeEnvironment.getApplication(),
        "zb_live_sdk/container", 1, StandardMessageCodec.INSTANCE.encodeMessage(Map.of("token", 5L)));
    assertTrue(view instanceof PlaceholderView);
  }
}
