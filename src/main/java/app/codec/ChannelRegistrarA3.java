/*
 * Registers a single ChatFeedState field encoding, number 1 with LiveRoomCoordinator.DEFAULT, with
 * Diagnostics on class initialization. Its handle method always throws the exception
 * Diagnostics.unsupported builds.
 */
package app.codec;

import app.dispatch2.Diagnostics;
import app.encoding.MessageCodecHandler;

public final class ChannelRegistrarA3 implements MessageCodecHandler {
    public static final ChannelRegistrarA3 INSTANCE = new ChannelRegistrarA3();

    static {
        Diagnostics.register(Diagnostics.createRegistration(ChatFeedState.class, new FieldEncodingSpec(1, LiveRoomCoordinator.DEFAULT)));
    }

    @Override
    public final void handle(Object message, Object component) {
        throw Diagnostics.unsupported(message);
    }
}
