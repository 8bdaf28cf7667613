/*
 * Provides a shared MessageCodecHandler that refuses every value: encode never completes normally.
 * Loading the class registers a single EncodedFieldMarker descriptor.
 */
package app.codec;

import app.dispatch2.Diagnostics;
import app.encoding.MessageCodecHandler;

public final class ThrowingHandler1 implements MessageCodecHandler {
    public static final ThrowingHandler1 INSTANCE = new ThrowingHandler1();

    // Field descriptor numbered 1.
    static {
        Diagnostics.register(Diagnostics.fieldOf(EncodedFieldMarker.class, new FieldEncodingSpec(1, IntEncodingMode.DEFAULT)));
    }

    @Override
    public final void encode(Object value, Object context) {
        throw Diagnostics.unsupported(value);
    }
}
