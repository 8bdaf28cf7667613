/*
 * Connects a TextureView's surface lifecycle to RtcController.bindCanvas for one uid and one view,
 * both fixed at construction.
 */
package live.rtc;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

/** Binds the remote canvas once the TextureView's surface exists, and again when its size changes. */
public final class SurfaceListener implements TextureView.SurfaceTextureListener {
    public final RtcController controller;
    /**
     * The remote uid whose canvas is bound; it never changes for this listener.
     */
    public final int uid;
    public final TextureView view;

    public SurfaceListener(RtcController controller, int uid, TextureView view) {
        this.controller = controller;
        this.uid = uid;
        this.view = view;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        controller.bindCanvas(view, uid);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        controller.bindCanvas(view, uid);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself; this listener
        // holds no reference to it.
        return true;
    }

    /**
     * Per-frame updates need no action, because the canvas stays bound between size changes.
     */
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
