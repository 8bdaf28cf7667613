// Stand-in for the Agora Chat SDK's io.agora.chat.ConversationFilter (not served): a named filter
// the SDK applies to conversations; only its type is used here.
package io.agora.chat;

public class ConversationFilter {
    public boolean accept(Conversation conversation) {
        return conversation != null;
    }
}
