// Stand-in for the Agora Chat SDK's io.agora.chat.MessageBody (not served).
package io.agora.chat;

public abstract class MessageBody {
}
