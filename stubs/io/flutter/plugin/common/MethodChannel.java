// Stand-in for io.flutter.plugin.common.MethodChannel of the Flutter embedding (not served).
// A call is encoded as the list [method, arguments]; a reply as [0, result] or
// [1, code, message, details]; a null reply means "not implemented" (as in Flutter).
package io.flutter.plugin.common;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * Calls and envelopes are wrapped as lists in StandardMessageCodec here, while Flutter's
 * StandardMethodCodec writes those values with no list, and Flutter lets another codec be chosen.
 */
public class MethodChannel {
  private final BinaryMessenger messenger;
  private final String name;
  private final StandardMessageCodec codec = StandardMessageCodec.INSTANCE;

  public MethodChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void invokeMethod(String method, Object arguments) {
    invokeMethod(method, arguments, null);
  }

  public void invokeMethod(String method, Object arguments, Result callback) {
    messenger.send(name, codec.encodeMessage(Arrays.asList(method, arguments)),
        callback == null ? null : reply -> deliver(reply, callback));
  }

  public void setMethodCallHandler(MethodCallHandler handler) {
    messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
      List<?> call = (List<?>) codec.decodeMessage(message);
      try {
        handler.onMethodCall(new MethodCall((String) call.get(0), call.get(1)), new Result() {
          @Override public void success(Object result) {
            reply.reply(codec.encodeMessage(Arrays.asList(0, result)));
          }
          @Override public void error(String code, String msg, Object details) {
            reply.reply(codec.encodeMessage(Arrays.asList(1, code, msg, details)));
          }
          @Override public void notImplemented() {
            reply.reply(null);
          }
        });
      } catch (RuntimeException e) {
        // Flutter also puts the exception's stack trace in this error reply; this stub leaves it
        // out.
        reply.reply(codec.encodeMessage(Arrays.asList(1, "error", e.getMessage(), null)));
      }
    });
  }

  private void deliver(ByteBuffer reply, Result callback) {
    List<?> envelope = (List<?>) codec.decodeMessage(reply);
    if (envelope == null) {
      callback.notImplemented();
    } else if (((Number) envelope.get(0)).intValue() == 0) {
      callback.success(envelope.get(1));
    } else {
      callback.error((String) envelope.get(1), (String) envelope.get(2), envelope.get(3));
    }
  }

  public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
  }

  public interface Result {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
  }
}
