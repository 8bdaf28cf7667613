/*
 * Registers eight ChatFeedState field encodings, numbered 1 through 8 and each with
 * LiveRoomCoordinator.DEFAULT, with Diagnostics in its static initializer. This runs once, when
 * the class is first initialized, for example through INSTANCE. Its handle method throws for every
 * message.
 */
package app.codec;

import app.dispatch2.Diagnostics;
import app.encoding.MessageCodecHandler;

public final class ChannelRegistrarZ3 implements MessageCodecHandler {
    public static final ChannelRegistrarZ3 INSTANCE = new ChannelRegistrarZ3();

    static {
        // The registrations run in ascending order, so a failure in register leaves the class
        // uninitialized, with only the earlier numbers registered.
        Diagnostics.register(Diagnostics.createRegistration(ChatFeedState.class, new FieldEncodingSpec(1, LiveRoomCoordinator.DEFAULT)));
        Diagnostics.register(Diagnostics.createRegistration(ChatFeedState.class, new FieldEncodingSpec(2, LiveRoomCoordinator.DEFAULT)));
        Diagnostics.register(Diagnostics.createRegistration(ChatFeedState.class, new FieldEncodingSpec(3, LiveRoomCoordinator.DEFAULT)));
        Diagnostics.register(Diagnostics.createRegistration(ChatFeedState.class, new FieldEncodingSpec(4, LiveRoomCoordinator.DEFAULT)));
        Diagnostics.register(Diagnostics.createRegistration(ChatFeedState.class, new FieldEncodingSpec(5, LiveRoomCoordinator.DEFAULT)));
        Diagnostics.register(Diagnostics.createRegistration(ChatFeedState.class, new FieldEncodingSpec(6, LiveRoomCoordinator.DEFAULT)));
        Diagnostics.register(Diagnostics.createRegistration(ChatFeedState.class, new FieldEncodingSpec(7, LiveRoomCoordinator.DEFAULT)));
        Diagnostics.register(Diagnostics.createRegistration(ChatFeedState.class, new FieldEncodingSpec(8, LiveRoomCoordinator.DEFAULT)));
    }

    @Override
    public final void handle(Object message, Object component) {
        // The component is not read; the message alone feeds Diagnostics.unsupported, whose result
        // is thrown.
        throw Diagnostics.unsupported(message);
    }
}
