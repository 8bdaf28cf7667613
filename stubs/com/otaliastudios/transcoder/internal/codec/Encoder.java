/*
 * Stand-in for com.otaliastudios.transcoder.internal.codec.Encoder (Transcoder library, not served
 * to this build). Only what the SDK's code touches: the encoder's MediaCodec.
 */
package com.otaliastudios.transcoder.internal.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;

public class Encoder {
    public final MediaFormat format;
    public final MediaCodec codec;

    public Encoder(MediaFormat format) {
        this.format = format;
        try {
            this.codec = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
        } catch (IOException e) {
            throw new IllegalStateException("no encoder for " + format, e);
        }
    }
}
