/*
 * Registers seven ChatFeedState field encodings with Diagnostics during class initialization. They
 * are numbered 1 through 7 in ascending order, and each is paired with
 * LiveRoomCoordinator.DEFAULT. The singleton INSTANCE is the handle the class exposes, and its
 * handle method rejects every message.
 */
package app.codec;

import app.dispatch2.Diagnostics;
import app.encoding.MessageCodecHandler;

public final class ChannelRegistrarA2 implements MessageCodecHandler {
    public static final ChannelRegistrarA2 INSTANCE = new ChannelRegistrarA2();

    static {
        // If any register call throws, class initialization fails and the later numbers are never
        // registered.
        Diagnostics.register(Diagnostics.createRegistration(ChatFeedState.class, new FieldEncodingSpec(1, LiveRoomCoordinator.DEFAULT)));
        Diagnostics.register(Diagnostics.createRegistration(ChatFeedState.class, new FieldEncodingSpec(2, LiveRoomCoordinator.DEFAULT)));
        Diagnostics.register(Diagnostics.createRegistration(ChatFeedState.class, new FieldEncodingSpec(3, LiveRoomCoordinator.DEFAULT)));
        Diagnostics.register(Diagnostics.createRegistration(ChatFeedState.class, new FieldEncodingSpec(4, LiveRoomCoordinator.DEFAULT)));
        Diagnostics.register(Diagnostics.createRegistration(ChatFeedState.class, new FieldEncodingSpec(5, LiveRoomCoordinator.DEFAULT)));
        Diagnostics.register(Diagnostics.createRegistration(ChatFeedState.class, new FieldEncodingSpec(6, LiveRoomCoordinator.DEFAULT)));
        Diagnostics.register(Diagnostics.createRegistration(ChatFeedState.class, new FieldEncodingSpec(7, LiveRoomCoordinator.DEFAULT)));
    }

    @Override
    public final void handle(Object message, Object component) {
        // The method is declared void, but every call ends in the exception built by
        // Diagnostics.unsupported from the message. The component argument is never read.
        throw Diagnostics.unsupported(message);
    }
}
