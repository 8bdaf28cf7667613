/*
 * Copies an input stream to an output stream through an 8192-byte buffer until the end of the
 * stream, then returns the number of bytes copied. Neither stream is closed or flushed.
 */
package app.codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kotlin.jvm.internal.Intrinsics;

public abstract class StreamUtils {
    public static final long copy(InputStream inputStream, OutputStream outputStream) throws IOException {
        Intrinsics.checkNotNullParameter(inputStream, "<this>");
        byte[] buffer = new byte[8192];
        long total = 0L;
        while (true) {
            int read = inputStream.read(buffer);
            // read returns -1 only at the end of the stream; a zero-byte read simply loops again.
            if (read < 0) {
                break;
            }
            outputStream.write(buffer, 0, read);
            total += read;
        }
        return total;
    }
}
