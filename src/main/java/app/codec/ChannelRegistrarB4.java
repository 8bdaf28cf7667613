/*
 * Registers three ChatFeedState field encodings, numbers 1 to 3 with LiveRoomCoordinator.DEFAULT,
 * with Diagnostics when the class initializes.
 */
package app.codec;

import app.dispatch2.Diagnostics;
import app.encoding.MessageCodecHandler;

public final class ChannelRegistrarB4 implements MessageCodecHandler {
    public static final ChannelRegistrarB4 INSTANCE = new ChannelRegistrarB4();

    static {
        Diagnostics.register(Diagnostics.createRegistration(ChatFeedState.class, new FieldEncodingSpec(1, LiveRoomCoordinator.DEFAULT)));
        Diagnostics.register(Diagnostics.createRegistration(ChatFeedState.class, new FieldEncodingSpec(2, LiveRoomCoordinator.DEFAULT)));
        Diagnostics.register(Diagnostics.createRegistration(ChatFeedState.class, new FieldEncodingSpec(3, LiveRoomCoordinator.DEFAULT)));
    }

    @Override
    public final void handle(Object message, Object component) {
        // There is no supported message: each call throws the exception Diagnostics.unsupported
        // builds, and the component is never read.
        throw Diagnostics.unsupported(message);
    }
}
