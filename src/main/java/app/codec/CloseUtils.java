/*
 * Closes a Closeable while keeping an earlier failure as the main error. With no cause, a close
 * failure propagates. With a cause, a close failure is attached to that cause as suppressed and is
 * not thrown. A null closeable does nothing.
 */
package app.codec;

import java.io.Closeable;

public abstract class CloseUtils {
    public static final void closeSafely(Closeable closeable, Throwable cause) {
        try {
            if (closeable != null) {
                if (cause == null) {
                    closeable.close();
                    return;
                }
                try {
                    closeable.close();
                } catch (Throwable closeError) {
                    kotlin.ExceptionsKt.addSuppressed(cause, closeError);
                }
            }
        } catch (Throwable thrown) {
            // Checked exceptions from close, such as IOException, leave through sneakyThrow
            // unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
