/*
 * Registers fifteen ChatFeedState field encodings with Diagnostics in its static initializer. They
 * are numbered 1 through 15, and all are tied to LiveRoomCoordinator.DEFAULT. This work happens
 * once, when the class initializes, which first reading INSTANCE triggers. Its handle method
 * accepts no message and always throws.
 */
package app.codec;

import app.dispatch2.Diagnostics;
import app.encoding.MessageCodecHandler;

public final class ChannelRegistrarB2 implements MessageCodecHandler {
    public static final ChannelRegistrarB2 INSTANCE = new ChannelRegistrarB2();

    static {
        // Each line builds a registration with createRegistration and passes it straight to
        // register. The numbers run from 1 to 15 without gaps or repeats, each paired with the
        // same LiveRoomCoordinator.DEFAULT.
        Diagnostics.register(Diagnostics.createRegistration(ChatFeedState.class, new FieldEncodingSpec(1, LiveRoomCoordinator.DEFAULT)));
        Diagnostics.register(Diagnostics.createRegistration(ChatFeedState.class, new FieldEncodingSpec(2, LiveRoomCoordinator.DEFAULT)));
        Diagnostics.register(Diagnostics.createRegistration(ChatFeedState.class, new FieldEncodingSpec(3, LiveRoomCoordinator.DEFAULT)));
        Diagnostics.register(Diagnostics.createRegistration(ChatFeedState.class, new FieldEncodingSpec(4, LiveRoomCoordinator.DEFAULT)));
        Diagnostics.register(Diagnostics.createRegistration(ChatFeedState.class, new FieldEncodingSpec(5, LiveRoomCoordinator.DEFAULT)));
        Diagnostics.register(Diagnostics.createRegistration(ChatFeedState.class, new FieldEncodingSpec(6, LiveRoomCoordinator.DEFAULT)));
        Diagnostics.register(Diagnostics.createRegistration(ChatFeedState.class, new FieldEncodingSpec(7, LiveRoomCoordinator.DEFAULT)));
        Diagnostics.register(Diagnostics.createRegistration(ChatFeedState.class, new FieldEncodingSpec(8, LiveRoomCoordinator.DEFAULT)));
        Diagnostics.register(Diagnostics.createRegistration(ChatFeedState.class, new FieldEncodingSpec(9, LiveRoomCoordinator.DEFAULT)));
        Diagnostics.register(Diagnostics.createRegistration(ChatFeedState.class, new FieldEncodingSpec(10, LiveRoomCoordinator.DEFAULT)));
        Diagnostics.register(Diagnostics.createRegistration(ChatFeedState.class, new FieldEncodingSpec(11, LiveRoomCoordinator.DEFAULT)));
        Diagnostics.register(Diagnostics.createRegistration(ChatFeedState.class, new FieldEncodingSpec(12, LiveRoomCoordinator.DEFAULT)));
        Diagnostics.register(Diagnostics.createRegistration(ChatFeedState.class, new FieldEncodingSpec(13, LiveRoomCoordinator.DEFAULT)));
        Diagnostics.register(Diagnostics.createRegistration(ChatFeedState.class, new FieldEncodingSpec(14, LiveRoomCoordinator.DEFAULT)));
        // If any register call throws, the static block stops there and the class fails to
        // initialize. Later uses of the class then fail as well.
        Diagnostics.register(Diagnostics.createRegistration(ChatFeedState.class, new FieldEncodingSpec(15, LiveRoomCoordinator.DEFAULT)));
    }

    @Override
    public final void handle(Object message, Object component) {
        // Diagnostics.unsupported yields a throwable that is thrown here, so no call completes
        // normally, for any message.
        throw Diagnostics.unsupported(message);
    }
}
