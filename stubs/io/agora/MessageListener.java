// Stand-in for the Agora Chat SDK's io.agora.MessageListener (not served); called members only.
package io.agora;

import io.agora.chat.ChatMessage;
import java.util.List;

public interface MessageListener {
    void onMessageReceived(List<ChatMessage> messages);

    default void onCmdMessageReceived(List<ChatMessage> messages) {}
}
