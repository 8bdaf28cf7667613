// Stand-in for io.flutter.plugin.common.EventChannel of the Flutter embedding (not served).
// The listening side sends the method calls "listen"/"cancel" ([method, arguments]); events come
// back on the same channel name as [0, event], [1, code, message, details], or null for the end.
package io.flutter.plugin.common;

import java.util.Arrays;
import java.util.List;

public class EventChannel {
  private final BinaryMessenger messenger;
  private final String name;
  private final StandardMessageCodec codec = StandardMessageCodec.INSTANCE;

  public EventChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setStreamHandler(StreamHandler handler) {
    messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
      List<?> call = (List<?>) codec.decodeMessage(message);
      if ("listen".equals(call.get(0))) {
        handler.onListen(call.get(1), new EventSink() {
          @Override public void success(Object event) {
            messenger.send(name, codec.encodeMessage(Arrays.asList(0, event)), null);
          }
          @Override public void error(String code, String msg, Object details) {
            messenger.send(name, codec.encodeMessage(Arrays.asList(1, code, msg, details)), null);
          }
          @Override public void endOfStream() {
            messenger.send(name, null, null);
          }
        });
      } else {
        handler.onCancel(call.get(1));
      }
      reply.reply(codec.encodeMessage(Arrays.asList(0, null)));
    });
  }

  public interface StreamHandler {
    void onListen(Object arguments, EventSink events);

    void onCancel(Object arguments);
  }

  public interface EventSink {
    void success(Object event);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void endOfStream();
  }
}
