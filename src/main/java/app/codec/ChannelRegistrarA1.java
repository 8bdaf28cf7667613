/*
 * Registers four ChatFeedState field encodings, numbered 1 to 4 and all using
 * LiveRoomCoordinator.DEFAULT, with Diagnostics when the class initializes. First reading INSTANCE
 * is one thing that triggers this.
 */
package app.codec;

import app.dispatch2.Diagnostics;
import app.encoding.MessageCodecHandler;

public final class ChannelRegistrarA1 implements MessageCodecHandler {
    public static final ChannelRegistrarA1 INSTANCE = new ChannelRegistrarA1();

    static {
        // The static block runs once per class initialization, so each number is registered a
        // single time.
        Diagnostics.register(Diagnostics.createRegistration(ChatFeedState.class, new FieldEncodingSpec(1, LiveRoomCoordinator.DEFAULT)));
        Diagnostics.register(Diagnostics.createRegistration(ChatFeedState.class, new FieldEncodingSpec(2, LiveRoomCoordinator.DEFAULT)));
        Diagnostics.register(Diagnostics.createRegistration(ChatFeedState.class, new FieldEncodingSpec(3, LiveRoomCoordinator.DEFAULT)));
        Diagnostics.register(Diagnostics.createRegistration(ChatFeedState.class, new FieldEncodingSpec(4, LiveRoomCoordinator.DEFAULT)));
    }

    @Override
    public final void handle(Object message, Object component) {
        // This never returns normally: every message ends in the exception that
        // Diagnostics.unsupported yields.
        throw Diagnostics.unsupported(message);
    }
}
