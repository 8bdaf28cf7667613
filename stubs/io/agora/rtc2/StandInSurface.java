package io.agora.rtc2;

import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.TextureView;
import android.view.View;
import java.util.Map;

/**
 * Part of the Agora RTC stand-in (not in the real SDK): the surface of a remote video TextureView.
 * A device's window gives a TextureView its surface once the view is in the window and tells the
 * view's listener; Robolectric's window gives none, so the stand-in does that for the views it is
 * handed as canvases. While a connection draws a uid's video into the view (the uid's first frame
 * has come and the view is its canvas), frames come 30 a second: the timestamp is the latest
 * frame's, as the real renderer's frames leave it.
 */
final class StandInSurface extends SurfaceTexture {
    static final long FRAME_NANOS = 1_000_000_000L / 30;

    private final TextureView view;
    private long lastFrame;

    private StandInSurface(TextureView view) {
        super(false);
        this.view = view;
    }

    /** Gives a TextureView without a surface one when it is (or comes) in a window, and tells its listener. */
    static void attach(View canvas) {
        if (!(canvas instanceof TextureView)) {
            return;
        }
        TextureView view = (TextureView) canvas;
        view.post(() -> {
            if (view.getSurfaceTexture() != null) {
                return;
            }
            StandInSurface surface = new StandInSurface(view);
            view.setSurfaceTexture(surface);
            TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
            if (listener != null) {
                listener.onSurfaceTextureAvailable(surface, view.getWidth(), view.getHeight());
            }
        });
    }

    @Override
    public long getTimestamp() {
        synchronized (StandInNetwork.LOCK) {
            for (StandInEngine.Session s : StandInNetwork.SESSIONS) {
                for (Map.Entry<Integer, View> canvas : s.canvases.entrySet()) {
                    if (canvas.getValue() == view && s.firstVideo.contains(canvas.getKey())) {
                        long now = SystemClock.elapsedRealtimeNanos();
                        lastFrame = now - now % FRAME_NANOS;
                    }
                }
            }
            return lastFrame;
        }
    }
}
