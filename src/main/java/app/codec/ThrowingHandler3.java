/*
 * Offers one shared MessageCodecHandler whose encode never returns normally; it throws whatever
 * Diagnostics.unsupported builds from the value.
 */
package app.codec;

import app.dispatch2.Diagnostics;
import app.encoding.MessageCodecHandler;

public final class ThrowingHandler3 implements MessageCodecHandler {
    public static final ThrowingHandler3 INSTANCE = new ThrowingHandler3();

    // Field descriptors numbered 1 to 3.
    static {
        // Each descriptor ties EncodedFieldMarker to a FieldEncodingSpec with the DEFAULT int
        // mode. Registration happens once, when the class is initialized.
        Diagnostics.register(Diagnostics.fieldOf(EncodedFieldMarker.class, new FieldEncodingSpec(1, IntEncodingMode.DEFAULT)));
        Diagnostics.register(Diagnostics.fieldOf(EncodedFieldMarker.class, new FieldEncodingSpec(2, IntEncodingMode.DEFAULT)));
        Diagnostics.register(Diagnostics.fieldOf(EncodedFieldMarker.class, new FieldEncodingSpec(3, IntEncodingMode.DEFAULT)));
    }

    @Override
    public final void encode(Object value, Object context) {
        throw Diagnostics.unsupported(value);
    }
}
