/*
 * Registers ChatFeedState field encodings 1 and 2, both with LiveRoomCoordinator.DEFAULT, with
 * Diagnostics when the class initializes, for instance on first access to INSTANCE.
 */
package app.codec;

import app.dispatch2.Diagnostics;
import app.encoding.MessageCodecHandler;

public final class ChannelRegistrarA4 implements MessageCodecHandler {
    public static final ChannelRegistrarA4 INSTANCE = new ChannelRegistrarA4();

    static {
        Diagnostics.register(Diagnostics.createRegistration(ChatFeedState.class, new FieldEncodingSpec(1, LiveRoomCoordinator.DEFAULT)));
        Diagnostics.register(Diagnostics.createRegistration(ChatFeedState.class, new FieldEncodingSpec(2, LiveRoomCoordinator.DEFAULT)));
    }

    @Override
    public final void handle(Object message, Object component) {
        // This never returns normally: Diagnostics.unsupported turns the message into an
        // exception, which is thrown here.
        throw Diagnostics.unsupported(message);
    }
}
