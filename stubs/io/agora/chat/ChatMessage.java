// Stand-in for the Agora Chat SDK's io.agora.chat.ChatMessage (not served): a plain message value
// used by the in-memory chat service of this stand-in (see ChatClient).
package io.agora.chat;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class ChatMessage {
    public enum ChatType { Chat, GroupChat, ChatRoom }

    public enum Direct { SEND, RECEIVE }

    public enum Type { TXT, IMAGE, VIDEO, LOCATION, VOICE, FILE, CMD, CUSTOM }

    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis());

    private final Type type;
    private MessageBody body;
    private String msgId = String.valueOf(IDS.incrementAndGet());
    private String from;
    private String to;
    private ChatType chatType = ChatType.Chat;
    private Direct direct = Direct.SEND;
    private long msgTime = System.currentTimeMillis();
    private final Map<String, Object> attributes = new LinkedHashMap<>();

    protected ChatMessage(Type type) {
        this.type = type;
    }

    /**
     * Neither send factory sets from: it stays null until setFrom is called, unlike the SDK, which
     * fills in the logged-in user.
     */
    public static ChatMessage createSendMessage(Type type) {
        return new ChatMessage(type);
    }

    public static ChatMessage createReceiveMessage(Type type) {
        ChatMessage message = new ChatMessage(type);
        message.direct = Direct.RECEIVE;
        return message;
    }

    public static ChatMessage createTextSendMessage(String content, String to) {
        ChatMessage message = new ChatMessage(Type.TXT);
        message.body = new TextMessageBody(content);
        message.to = to;
        return message;
    }

    public MessageBody getBody() { return body; }

    public void setBody(MessageBody body) { this.body = body; }

    public String getMsgId() { return msgId; }

    public void setMsgId(String msgId) { this.msgId = msgId; }

    public ChatType getChatType() { return chatType; }

    public void setChatType(ChatType chatType) { this.chatType = chatType; }

    public Direct direct() { return direct; }

    public void setDirection(Direct direct) { this.direct = direct; }

    public Type getType() { return type; }

    public String getFrom() { return from; }

    public void setFrom(String from) { this.from = from; }

    public String getTo() { return to; }

    public void setTo(String to) { this.to = to; }

    public long getMsgTime() { return msgTime; }

    public void setMsgTime(long msgTime) { this.msgTime = msgTime; }

    public Map<String, Object> ext() { return attributes; }

    public void setAttribute(String key, String value) { attributes.put(key, value); }

    public void setAttribute(String key, int value) { attributes.put(key, value); }

    public String getStringAttribute(String key, String defaultValue) {
        Object value = attributes.get(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    /** Room and group messages belong to their target; a 1:1 message to the other party. */
    public String conversationId() {
        if (chatType != ChatType.Chat || direct == Direct.SEND) return to;
        return from;
    }
}
