// Stand-in for the Agora Chat SDK's io.agora.chat.Conversation (not served): only its type enum.
package io.agora.chat;

public class Conversation {
    public enum ConversationType { Chat, GroupChat, ChatRoom }
}
