package io.agora.rtc2.video;

import android.view.View;

/** Stand-in for Agora RTC 4.x {@code io.agora.rtc2.video.VideoCanvas} (not served): where a uid's video goes; a null view unbinds it. */
public class VideoCanvas {
    public static final int RENDER_MODE_HIDDEN = 1;

    public View view;
    public int renderMode;
    public int uid;

    public VideoCanvas(View view, int renderMode, int uid) {
        this.view = view;
        this.renderMode = renderMode;
        this.uid = uid;
    }
}
