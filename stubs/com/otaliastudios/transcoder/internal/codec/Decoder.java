/*
 * Stand-in for com.otaliastudios.transcoder.internal.codec.Decoder (Transcoder library, not served
 * to this build). Only what the SDK's code touches: the decoder's MediaCodec and the count of
 * output buffers it has dequeued and not yet released.
 */
package com.otaliastudios.transcoder.internal.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;

public class Decoder {
    public final MediaFormat format;
    public final MediaCodec codec;
    private int dequeuedOutputs;

    public Decoder(MediaFormat format) {
        this.format = format;
        try {
            this.codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        } catch (IOException e) {
            throw new IllegalStateException("no decoder for " + format, e);
        }
    }

    /** Output buffers taken from the codec and not yet released back to it. */
    public int getDequeuedOutputs() {
        return dequeuedOutputs;
    }

    public void setDequeuedOutputs(int value) {
        dequeuedOutputs = value;
    }
}
