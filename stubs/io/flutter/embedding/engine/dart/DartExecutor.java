// Stand-in for io.flutter.embedding.engine.dart.DartExecutor of the Flutter embedding (not
// served): the engine's messenger. There is no Dart VM here; getDartSide() is the messenger the
// Dart code would use, so a host or a test plays Dart's part. Messages are delivered at once on the
// caller's thread; a message to a channel without a handler gets a null reply (not implemented).
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public final class DartExecutor implements BinaryMessenger {
  private final Map<String, BinaryMessageHandler> platformHandlers = new HashMap<>();
  private final Map<String, BinaryMessageHandler> dartHandlers = new HashMap<>();
  private final BinaryMessenger dartSide = new BinaryMessenger() {
    @Override public void send(String channel, ByteBuffer message, BinaryReply callback) {
      deliver(platformHandlers, channel, message, callback);
    }

    @Override public void setMessageHandler(String channel, BinaryMessageHandler handler) {
      register(dartHandlers, channel, handler);
    }
  };

  /** The Dart end of the channels: what Dart sends here reaches the plugins' handlers. */
  public BinaryMessenger getDartSide() {
    return dartSide;
  }

  @Override public void send(String channel, ByteBuffer message, BinaryReply callback) {
    deliver(dartHandlers, channel, message, callback);
  }

  @Override public void setMessageHandler(String channel, BinaryMessageHandler handler) {
    register(platformHandlers, channel, handler);
  }

  private static void register(Map<String, BinaryMessageHandler> handlers, String channel, BinaryMessageHandler handler) {
    if (handler == null) {
      handlers.remove(channel);
    } else {
      handlers.put(channel, handler);
    }
  }

  private static void deliver(Map<String, BinaryMessageHandler> handlers, String channel, ByteBuffer message,
      BinaryReply callback) {
    BinaryMessageHandler handler = handlers.get(channel);
    BinaryReply reply = callback != null ? callback : ignored -> { };
    if (handler == null) {
      reply.reply(null);
      return;
    }
    if (message != null) message.rewind();
    handler.onMessage(message, encoded -> {
      if (encoded != null) encoded.rewind();
      reply.reply(encoded);
    });
  }
}
