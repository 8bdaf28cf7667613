/*
 * Holds a single MessageCodecHandler instance that cannot encode anything: encode throws what
 * Diagnostics.unsupported(value) produces and ignores the context argument.
 */
package app.codec;

import app.dispatch2.Diagnostics;
import app.encoding.MessageCodecHandler;

public final class ThrowingHandler6 implements MessageCodecHandler {
    public static final ThrowingHandler6 INSTANCE = new ThrowingHandler6();

    // Field descriptors numbered 1 to 6.
    static {
        // All six specs share IntEncodingMode.DEFAULT and differ only in their number; they are
        // registered once, when the class is first used.
        Diagnostics.register(Diagnostics.fieldOf(EncodedFieldMarker.class, new FieldEncodingSpec(1, IntEncodingMode.DEFAULT)));
        Diagnostics.register(Diagnostics.fieldOf(EncodedFieldMarker.class, new FieldEncodingSpec(2, IntEncodingMode.DEFAULT)));
        Diagnostics.register(Diagnostics.fieldOf(EncodedFieldMarker.class, new FieldEncodingSpec(3, IntEncodingMode.DEFAULT)));
        Diagnostics.register(Diagnostics.fieldOf(EncodedFieldMarker.class, new FieldEncodingSpec(4, IntEncodingMode.DEFAULT)));
        Diagnostics.register(Diagnostics.fieldOf(EncodedFieldMarker.class, new FieldEncodingSpec(5, IntEncodingMode.DEFAULT)));
        Diagnostics.register(Diagnostics.fieldOf(EncodedFieldMarker.class, new FieldEncodingSpec(6, IntEncodingMode.DEFAULT)));
    }

    @Override
    public final void encode(Object value, Object context) {
        // No value reaches an encoder; even null goes straight to Diagnostics.unsupported.
        throw Diagnostics.unsupported(value);
    }
}
