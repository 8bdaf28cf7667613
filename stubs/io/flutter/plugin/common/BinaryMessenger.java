// Stand-in for the Flutter embedding's io.flutter.plugin.common.BinaryMessenger (not served on
// Maven Central). Carries encoded messages between a channel name and its registered handler.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface BinaryMessenger {
  /** Sends a message on a channel; the callback (may be null) gets the encoded reply. */
  void send(String channel, ByteBuffer message, BinaryReply callback);

  /** Registers (or with null removes) the handler of incoming messages on a channel. */
  void setMessageHandler(String channel, BinaryMessageHandler handler);

  interface BinaryMessageHandler {
    void onMessage(ByteBuffer message, BinaryReply reply);
  }

  interface BinaryReply {
    void reply(ByteBuffer reply);
  }
}
