/*
 * Stand-in for com.otaliastudios.transcoder.internal.media.MediaCodecBuffers (Transcoder library,
 * not served to this build): access to a codec's input and output buffers by index.
 */
package com.otaliastudios.transcoder.internal.media;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

public class MediaCodecBuffers {
    private final MediaCodec codec;

    public MediaCodecBuffers(MediaCodec codec) {
        this.codec = codec;
    }

    public ByteBuffer getInputBuffer(int index) {
        ByteBuffer buffer = codec.getInputBuffer(index);
        if (buffer == null) throw new IllegalStateException("no input buffer " + index);
        buffer.clear();
        return buffer;
    }

    public ByteBuffer getOutputBuffer(int index) {
        ByteBuffer buffer = codec.getOutputBuffer(index);
        if (buffer == null) throw new IllegalStateException("no output buffer " + index);
        return buffer;
    }
}
