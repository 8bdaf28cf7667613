// Stand-in for VAP's com.tencent.qgame.animplayer.AnimView (not served). It draws nothing:
// startPlay reads the file, reports onFailed (10001, as VAP's extractor error) unless it is an
// MP4 ("ftyp" box at byte 4), else onVideoStart, then after one second per loop on the main
// looper onVideoComplete and onVideoDestroy.
package com.tencent.qgame.animplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import com.tencent.qgame.animplayer.inter.IAnimListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AnimView extends FrameLayout {
    public static final int REPORT_ERROR_TYPE_EXTRACTOR_EXC = 10001;
    static final long LOOP_MILLIS = 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private IAnimListener listener;
    private int loop = 1;
    private boolean running;
    private final Runnable done = this::onDone;

    public AnimView(Context context) {
        super(context);
    }

    public void setAnimListener(IAnimListener listener) {
        this.listener = listener;
    }

    public void setLoop(int loop) {
        this.loop = loop;
    }

    public boolean isRunning() {
        return running;
    }

    public void startPlay(File file) {
        handler.removeCallbacks(done);
        IAnimListener l = listener;
        byte[] head = new byte[8];
        int read = 0;
        try (InputStream in = new FileInputStream(file)) {
            int n;
            while (read < head.length && (n = in.read(head, read, head.length - read)) > 0) read += n;
        } catch (IOException e) {
            if (l != null) l.onFailed(REPORT_ERROR_TYPE_EXTRACTOR_EXC, "read failed: " + e.getMessage());
            return;
        }
        if (read < 8 || head[4] != 'f' || head[5] != 't' || head[6] != 'y' || head[7] != 'p') {
            if (l != null) l.onFailed(REPORT_ERROR_TYPE_EXTRACTOR_EXC, "not an mp4 file");
            return;
        }
        running = true;
        if (l != null) l.onVideoStart();
        handler.postDelayed(done, LOOP_MILLIS * Math.max(1, loop));
    }

    public void stopPlay() {
        handler.removeCallbacks(done);
        if (running) {
            running = false;
            IAnimListener l = listener;
            if (l != null) l.onVideoDestroy();
        }
    }

    /**
     * Only onVideoComplete and onVideoDestroy are reported here. VAP also calls onVideoConfigReady
     * before playing and onVideoRender for each rendered frame, and this stub never calls either.
     */
    private void onDone() {
        running = false;
        IAnimListener l = listener;
        if (l != null) {
            l.onVideoComplete();
            l.onVideoDestroy();
        }
    }
}
