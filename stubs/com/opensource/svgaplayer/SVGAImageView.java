// Stand-in for SVGAPlayer-Android's com.opensource.svgaplayer.SVGAImageView (not served). It draws
// nothing: startAnimation plays the set item for frames/FPS seconds per loop on the main looper
// and then reports onFinished (loops 0 means endless, as in the library).
package com.opensource.svgaplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

public class SVGAImageView extends ImageView {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SVGAVideoEntity videoItem;
    private SVGACallback callback;
    private int loops;
    private boolean animating;
    private int playedLoops;
    private final Runnable loopDone = this::onLoopDone;

    public SVGAImageView(Context context) {
        super(context);
    }

    public void setVideoItem(SVGAVideoEntity videoItem) {
        this.videoItem = videoItem;
    }

    public void setCallback(SVGACallback callback) {
        this.callback = callback;
    }

    public void setLoops(int loops) {
        this.loops = loops;
    }

    public boolean isAnimating() {
        return animating;
    }

    public void startAnimation() {
        handler.removeCallbacks(loopDone);
        if (videoItem == null) return;
        animating = true;
        playedLoops = 0;
        handler.postDelayed(loopDone, loopMillis());
    }

    public void stopAnimation() {
        handler.removeCallbacks(loopDone);
        animating = false;
    }

    public void clear() {
        stopAnimation();
        videoItem = null;
    }

    private long loopMillis() {
        return Math.max(1L, videoItem.frames * 1000L / Math.max(1, videoItem.FPS));
    }

    /**
     * The stub only ever reports onRepeat and onFinished. SVGAPlayer's view also calls onStep for
     * every frame it draws, and this stub never does.
     */
    private void onLoopDone() {
        playedLoops++;
        SVGACallback cb = callback;
        if (loops <= 0 || playedLoops < loops) {
            if (cb != null) cb.onRepeat();
            handler.postDelayed(loopDone, loopMillis());
            return;
        }
        animating = false;
        if (cb != null) cb.onFinished();
    }
}
