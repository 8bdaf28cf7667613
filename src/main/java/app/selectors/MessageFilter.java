package app.selectors;

import io.agora.chat.ChatMessage;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/** Sort keys of chat items; kind 5 is a chat message's server time. */
public final class MessageFilter extends Lambda implements Function1 {
    public final int kind;

    public MessageFilter(int kind) {
        super(1);
        this.kind = kind;
    }

    @Override
    public Object invoke(Object item) {
        return ((ChatMessage) item).getMsgTime();
    }
}
