// Stand-in for SVGAPlayer-Android's com.opensource.svgaplayer.SVGAParser (not served). It reads
// the stream it is given and accepts an SVGA 2.x file (zlib data, first byte 0x78) or a 1.x file
// (a zip, "PK\3\4"); anything else, an empty stream or a read error reports onError. It decodes
// nothing; the callback runs on the calling thread.
package com.opensource.svgaplayer;

import android.content.Context;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SVGAParser {
    public interface ParseCompletion {
        void onComplete(SVGAVideoEntity videoItem);

        void onError();
    }

    public SVGAParser(Context context) {
    }

    public void decodeFromInputStream(InputStream inputStream, String cacheKey, ParseCompletion callback, boolean closeInputStream) {
        byte[] bytes;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = inputStream.read(buffer)) > 0) out.write(buffer, 0, n);
            bytes = out.toByteArray();
        } catch (IOException e) {
            callback.onError();
            return;
        } finally {
            if (closeInputStream) {
                try { inputStream.close(); } catch (IOException ignored) { }
            }
        }
        boolean zlib = bytes.length > 1 && (bytes[0] & 0xFF) == 0x78;
        boolean zip = bytes.length > 3 && bytes[0] == 'P' && bytes[1] == 'K' && bytes[2] == 3 && bytes[3] == 4;
        if (zlib || zip) callback.onComplete(new SVGAVideoEntity(bytes.length));
        else callback.onError();
    }
}
