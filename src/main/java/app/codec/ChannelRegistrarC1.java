/*
 * Registers ChatFeedState field encodings 1, 2 and 3, all with LiveRoomCoordinator.DEFAULT, with
 * Diagnostics on first class initialization.
 */
package app.codec;

import app.dispatch2.Diagnostics;
import app.encoding.MessageCodecHandler;

public final class ChannelRegistrarC1 implements MessageCodecHandler {
    public static final ChannelRegistrarC1 INSTANCE = new ChannelRegistrarC1();

    static {
        Diagnostics.register(Diagnostics.createRegistration(ChatFeedState.class, new FieldEncodingSpec(1, LiveRoomCoordinator.DEFAULT)));
        Diagnostics.register(Diagnostics.createRegistration(ChatFeedState.class, new FieldEncodingSpec(2, LiveRoomCoordinator.DEFAULT)));
        Diagnostics.register(Diagnostics.createRegistration(ChatFeedState.class, new FieldEncodingSpec(3, LiveRoomCoordinator.DEFAULT)));
    }

    @Override
    public final void handle(Object message, Object component) {
        // The method is declared void but cannot return normally, because Diagnostics.unsupported
        // supplies a throwable for every message.
        throw Diagnostics.unsupported(message);
    }
}
