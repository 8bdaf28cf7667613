package io.flutter.plugin.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.flutter.embedding.engine.dart.DartExecutor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;

/** The Flutter stand-in: codec, method channel both ways, event channel. */
public class FlutterStandInTest {
  private final DartExecutor engine = new DartExecutor();
  private final List<Object> replies = new ArrayList<>();

  private MethodChannel.Result recorder() {
    return new MethodChannel.Result() {
      @Override public void success(Object result) { replies.add(result); }
      @Override public void error(String code, String message, Object details) { replies.add("error:" + code); }
      @Override public void notImplemented() { replies.add("notImplemented"); }
    };
  }

  @Test public void codecRoundTrip() {
    Map<String, Object> value = new HashMap<>();
    value.put("token", 7L);
    value.put("volume", 0.5);
    value.put("list", Arrays.asList(1, "a", null, true, false));
    value.put("text", "直播".repeat(200));
    value.put("bytes", new byte[] {1, 2, 3});
    Map<?, ?> back = (Map<?, ?>) StandardMessageCodec.INSTANCE.decodeMessage(
        StandardMessageCodec.INSTANCE.encodeMessage(value));
    assertEquals(7L, back.get("token"));
    assertEquals(0.5, back.get("volume"));
    assertEquals(value.get("list"), back.get("list"));
    assertEquals(value.get("text"), back.get("text"));
    assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) back.get("bytes"));
  }

  @Test(expected = IllegalArgumentException.class)
  public void codecRefusesUnknownTypes() {
    StandardMessageCodec.INSTANCE.encodeMessage(new Object());
  }

  @Test public void methodCallsReachTheHandlerAndRepliesComeBack() {
    new MethodChannel(engine, "plugin").setMethodCallHandler((call, result) -> {
      switch (call.method) {
        case "echo" -> result.success(call.<String>argument("value"));
        case "fail" -> result.error("bad_args", "no", null);
        default -> result.notImplemented();
      }
    });
    MethodChannel dart = new MethodChannel(engine.getDartSide(), "plugin");
    dart.invokeMethod("echo", Map.of("value", "hi"), recorder());
    dart.invokeMethod("fail", null, recorder());
    dart.invokeMethod("other", null, recorder());
    new MethodChannel(engine.getDartSide(), "nobody").invokeMethod("x", null, recorder());
    assertEquals(Arrays.asList("hi", "error:bad_args", "notImplemented", "notImplemented"), replies);
  }

  @Test public void platformCallsReachDart() {
    new MethodChannel(engine.getDartSide(), "host").setMethodCallHandler((call, result) -> result.success(call.method + "!"));
    new MethodChannel(engine, "host").invokeMethod("ping", null, recorder());
    assertEquals(Arrays.asList("ping!"), replies);
  }

  @Test public void eventChannelStreamsUntilCancelled() {
    List<Object> events = new ArrayList<>();
    boolean[] cancelled = {false};
    new EventChannel(engine, "events").setStreamHandler(new EventChannel.StreamHandler() {
      @Override public void onListen(Object arguments, EventChannel.EventSink sink) {
        sink.success(1);
        sink.success(2);
      }
      @Override public void onCancel(Object arguments) { cancelled[0] = true; }
    });
    engine.getDartSide().setMessageHandler("events", (message, reply) ->
        events.add(((List<?>) StandardMessageCodec.INSTANCE.decodeMessage(message)).get(1)));
    engine.getDartSide().send("events", StandardMessageCodec.INSTANCE.encodeMessage(Arrays.asList("listen", null)), null);
    assertFalse(cancelled[0]);
    engine.getDartSide().send("events", StandardMessageCodec.INSTANCE.encodeMessage(Arrays.asList("cancel", null)), null);
    assertEquals(Arrays.asList(1, 2), events);
    assertTrue(cancelled[0]);
  }
}
