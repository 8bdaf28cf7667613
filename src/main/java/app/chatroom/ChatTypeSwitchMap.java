/*
 * Maps ChatMessage.ChatType ordinals to the case numbers ChatMessageListener switches on: ChatRoom
 * to 1, Chat to 2, and every other type to 0. A constant missing at runtime throws
 * NoSuchFieldError, which leaves its entry at 0.
 */
package app.chatroom;

import io.agora.chat.ChatMessage;

public abstract class ChatTypeSwitchMap {

    public static final int[] $SwitchMap$io$agora$chat$ChatMessage$ChatType;

    static {
        int[] __swMap = new int[ChatMessage.ChatType.values().length];
        try {
            __swMap[ChatMessage.ChatType.ChatRoom.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            __swMap[ChatMessage.ChatType.Chat.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$io$agora$chat$ChatMessage$ChatType = __swMap;
    }
}
