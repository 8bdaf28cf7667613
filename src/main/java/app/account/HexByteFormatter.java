/*
 * Formats a number as two lowercase hex digits of its low byte. PRIMARY and SECONDARY differ only
 * in variant, and both switch branches run the same code.
 */
package app.account;

import a7.l_2;
import b7.i_2;

import java.util.Arrays;

public final class HexByteFormatter extends i_2 implements l_2 {
    public static final HexByteFormatter PRIMARY = new HexByteFormatter(1, 0);
    public static final HexByteFormatter SECONDARY = new HexByteFormatter(1, 1);
    public final int variant;

    public HexByteFormatter(int arity, int variant) {
        super(arity);
        this.variant = variant;
    }

    @Override
    public final Object invoke(Object arg0) {
        switch (variant) {
            case 0: {
                // byteValue keeps the low 8 bits, and %02x prints a negative Byte as its unsigned
                // value. So 10 gives "0a", -1 gives "ff", and 300 gives "2c".
                byte b = ((Number) arg0).byteValue();
                return String.format("%02x", Arrays.copyOf(new Object[]{b}, 1));
            }
            default: {
                byte b = ((Number) arg0).byteValue();
                return String.format("%02x", Arrays.copyOf(new Object[]{b}, 1));
            }
        }
    }
}
