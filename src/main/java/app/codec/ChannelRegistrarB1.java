/*
 * Registers ChatFeedState field encodings 1, 2 and 3 with Diagnostics in its static initializer,
 * so they exist once the class has initialized.
 */
package app.codec;

import app.dispatch2.Diagnostics;
import app.encoding.MessageCodecHandler;

public final class ChannelRegistrarB1 implements MessageCodecHandler {
    public static final ChannelRegistrarB1 INSTANCE = new ChannelRegistrarB1();

    static {
        Diagnostics.register(Diagnostics.createRegistration(ChatFeedState.class, new FieldEncodingSpec(1, LiveRoomCoordinator.DEFAULT)));
        Diagnostics.register(Diagnostics.createRegistration(ChatFeedState.class, new FieldEncodingSpec(2, LiveRoomCoordinator.DEFAULT)));
        Diagnostics.register(Diagnostics.createRegistration(ChatFeedState.class, new FieldEncodingSpec(3, LiveRoomCoordinator.DEFAULT)));
    }

    @Override
    public final void handle(Object message, Object component) {
        // Every message, whatever its type, ends in the exception from Diagnostics.unsupported.
        // The component argument is not read.
        throw Diagnostics.unsupported(message);
    }
}
