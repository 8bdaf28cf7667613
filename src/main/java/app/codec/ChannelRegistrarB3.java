/*
 * Registers ChatFeedState field encodings 1 and 2, each with LiveRoomCoordinator.DEFAULT, through
 * Diagnostics once at class initialization. Its handle method rejects every message by throwing.
 */
package app.codec;

import app.dispatch2.Diagnostics;
import app.encoding.MessageCodecHandler;

public final class ChannelRegistrarB3 implements MessageCodecHandler {
    public static final ChannelRegistrarB3 INSTANCE = new ChannelRegistrarB3();

    static {
        Diagnostics.register(Diagnostics.createRegistration(ChatFeedState.class, new FieldEncodingSpec(1, LiveRoomCoordinator.DEFAULT)));
        Diagnostics.register(Diagnostics.createRegistration(ChatFeedState.class, new FieldEncodingSpec(2, LiveRoomCoordinator.DEFAULT)));
    }

    @Override
    public final void handle(Object message, Object component) {
        // The component argument plays no part; only the message feeds the exception.
        throw Diagnostics.unsupported(message);
    }
}
