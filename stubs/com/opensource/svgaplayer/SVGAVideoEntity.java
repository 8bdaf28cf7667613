// Stand-in for SVGAPlayer-Android's com.opensource.svgaplayer.SVGAVideoEntity (not served): what
// the stand-in parser read from a file, without any sprite data.
package com.opensource.svgaplayer;

public class SVGAVideoEntity {
    /** The stand-in gives every animation one second: 20 frames at 20 fps. */
    public final int frames = 20;
    public final int FPS = 20;
    public final int byteCount;

    SVGAVideoEntity(int byteCount) {
        this.byteCount = byteCount;
    }

    public int getFrames() {
        return frames;
    }

    public int getFPS() {
        return FPS;
    }
}
