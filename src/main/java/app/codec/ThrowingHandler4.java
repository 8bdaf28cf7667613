/*
 * Gives a singleton MessageCodecHandler that rejects every value passed to encode by throwing the
 * result of Diagnostics.unsupported. Initializing the class registers four EncodedFieldMarker
 * descriptors.
 */
package app.codec;

import app.dispatch2.Diagnostics;
import app.encoding.MessageCodecHandler;

public final class ThrowingHandler4 implements MessageCodecHandler {
    public static final ThrowingHandler4 INSTANCE = new ThrowingHandler4();

    // Field descriptors numbered 1 to 4.
    static {
        // Static initializers run in textual order, so INSTANCE already exists when these
        // registrations run, and they run only once per class load.
        Diagnostics.register(Diagnostics.fieldOf(EncodedFieldMarker.class, new FieldEncodingSpec(1, IntEncodingMode.DEFAULT)));
        Diagnostics.register(Diagnostics.fieldOf(EncodedFieldMarker.class, new FieldEncodingSpec(2, IntEncodingMode.DEFAULT)));
        Diagnostics.register(Diagnostics.fieldOf(EncodedFieldMarker.class, new FieldEncodingSpec(3, IntEncodingMode.DEFAULT)));
        Diagnostics.register(Diagnostics.fieldOf(EncodedFieldMarker.class, new FieldEncodingSpec(4, IntEncodingMode.DEFAULT)));
    }

    @Override
    public final void encode(Object value, Object context) {
        throw Diagnostics.unsupported(value);
    }
}
